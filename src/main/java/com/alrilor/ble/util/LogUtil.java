package com.alrilor.ble.util;

import android.util.Log;

public class LogUtil {
    /**
     * Log.e refuses a null message, and callers pass exception messages that may be null.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
