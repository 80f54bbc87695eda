/*
 * Downloads one URL per call on a new background thread into a download folder under the app's
 * files directory. startDownload runs download and then posts the final status. download posts the
 * total size once the server answers 200, then posts progress after each chunk. Every callback
 * goes through the main-looper handler, so the listener gets them on the main thread in the order
 * they were posted.
 */
package com.veltefen.baselib.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载文件到应用目录 download/ 下，进度与结果回到主线程
 */
public class DownLoadManager {
    private final File mDir;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private DownLoadManager(Context context) {
        mDir = new File(context.getApplicationContext().getFilesDir(), "download");
    }

    /**
     * Each call builds a new manager; managers share nothing but the folder path.
     */
    public static DownLoadManager getInstance(Context context) {
        return new DownLoadManager(context);
    }

    public void startDownload(final String url, final String name, final DownloadLisenter lisenter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // name becomes the file name inside the download folder.
                File file = new File(mDir, name);
                try {
                    download(url, file, lisenter);
                    // Status 2 carries the absolute path of the finished file.
                    post(lisenter, file.getAbsolutePath(), 2);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes any partial file, so a failed download does not leave one behind;
                    // status -1 carries no path.
                    file.delete();
                    post(lisenter, null, -1);
                }
            }
        }).start();
    }

    private void download(String url, File file, final DownloadLisenter lisenter) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, redirects included, fails the download.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            // This is -1 when the server sends no length; then no progress is posted and the size
            // check is skipped.
            final int total = conn.getContentLength();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener gets the size as text, e.g. "-1" for an unknown length.
                    lisenter.onPreDownload(String.valueOf(total));
                }
            });
            // The folder is made only after a good response, just before the file is opened for
            // writing.
            mDir.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                int current = 0;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    current += len;
                    if (total > 0) {
                        // Copied into a final local because the posted Runnable runs later, after
                        // current has moved on.
                        final int done = current;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                lisenter.onUpdateDownload(done, total);
                            }
                        });
                    }
                }
                // A stream that ends early, e.g. at 5000 of 8000 bytes, is treated as a failure,
                // and startDownload then deletes the file.
                if (total > 0 && current != total) {
                    throw new Exception("incomplete download " + current + "/" + total);
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private void post(final DownloadLisenter lisenter, final String path, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                lisenter.onPostDownload(path, status);
            }
        });
    }
}
