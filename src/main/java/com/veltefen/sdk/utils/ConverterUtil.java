package com.veltefen.sdk.utils;

/**
 * 字节与文本的转换。
 */
public class ConverterUtil {
    /** 前 len 个字节的大写十六进制文本 */
    public static String getHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
