package com.veltefen.baselib.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value store kept in the app's shared preferences (the login phone, for example).
 */
public class SharedCache {
    private final SharedPreferences mPrefs;

    private SharedCache(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("shared_cache", Context.MODE_PRIVATE);
    }

    // the preferences object is shared by the system, so each caller gets a light wrapper
    public static SharedCache getInstance(Context context) {
        return new SharedCache(context);
    }

    public String get(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
