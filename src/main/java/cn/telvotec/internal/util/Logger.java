package cn.telvotec.internal.util;

import android.util.Log;

/**
 * Debug log of the card SDK.
 */
public class Logger {
	private static final String TAG = "TelvotecSDK";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
