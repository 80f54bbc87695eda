/*
 * Formats numbers with thousands grouping, with two decimals or none; for example 1234567.891
 * gives "1,234,567.89" or "1,234,568".
 */
package com.veltefen.eft.utils;

import java.text.DecimalFormat;

/**
 * 数字格式化
 */

public class DecimalFormatUtils {

    public static String DECIMAL_STYLE1 = "#,##0.00";

    public static String DECIMAL_STYLE2 = "#,##0";

    public static String numberFormat1(Double parm) {
        DecimalFormat df = new DecimalFormat(DECIMAL_STYLE1);
        return df.format(parm);
    }

    public static String numberFormat2(Double parm) {
        DecimalFormat df = new DecimalFormat(DECIMAL_STYLE2);
        return df.format(parm);
    }

}
