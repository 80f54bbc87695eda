package com.veltefen.sdk.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the data the card signs.
 */
public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The business time, yyyyMMddHHmmss */
    public static String getBizTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    /** A random string of 16 decimal digits */
    public static String getRandom16Number() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** True when no value is null */
    public static boolean isAllNotNull(String... values) {
        for (String v : values) {
            if (v == null) {
                return false;
            }
        }
        return true;
    }
}
