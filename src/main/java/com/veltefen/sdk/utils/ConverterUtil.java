package com.veltefen.sdk.utils;

/**
 * Conversions between bytes and text.
 */
public class ConverterUtil {
    /** Upper-case hex of the first len bytes */
    public static String getHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
