/*
 * Picks the root directory for stored files: external storage when it is mounted, otherwise the
 * device data directory.
 */
package com.veltefen.eft.utils;

import android.os.Environment;

public class FileUtils {

    /**
     * 存储根目录：外部存储可用时为外部存储，否则为数据目录
     */
    public static String getRootPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return Environment.getDataDirectory().getAbsolutePath();
    }
}
