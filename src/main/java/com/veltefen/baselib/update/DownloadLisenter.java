package com.veltefen.baselib.update;

/**
 * 下载进度回调，均在主线程调用
 */
public interface DownloadLisenter {

    // totalSize[0]: 文件总字节数
    void onPreDownload(String... totalSize);

    // currentSize[0]: 已下载字节数, currentSize[1]: 总字节数
    void onUpdateDownload(Integer... currentSize);

    // status: -1 失败, 2 完成（filePath 为下载的文件）
    void onPostDownload(String filePath, int status);
}
