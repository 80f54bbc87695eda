/*
 * Shows short toasts on the application context, so callers need no Activity. The text overload
 * drops null or empty messages, while the resource overload always shows.
 */
package com.veltefen.eft.utils;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltefen.eft.EidApplication;

public class ToastUtils {
    public static void shortToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(EidApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shortToast(@StringRes int msgId) {
        Toast.makeText(EidApplication.getInstance(), msgId, Toast.LENGTH_SHORT).show();
    }
}
