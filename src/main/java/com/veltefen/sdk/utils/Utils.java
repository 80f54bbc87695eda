package com.veltefen.sdk.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 签名数据用到的工具方法。
 */
public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 业务时间，yyyyMMddHHmmss */
    public static String getBizTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
    }

    /** 16 位随机数字串 */
    public static String getRandom16Number() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** 全部不为 null 时返回 true */
    public static boolean isAllNotNull(String... values) {
        for (String v : values) {
            if (v == null) {
                return false;
            }
        }
        return true;
    }
}
