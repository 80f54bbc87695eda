/*
 * Static helpers for phone numbers, screen sizes and random integers.
 */
package com.veltefen.baselib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommonUtils {

    /**
     * 手机号按 3-4-4 分组显示，如 138 1234 5678
     */
    public static String formatPhoneNumb(String phone) {
        // Null, empty, or any length other than 11 is returned unchanged.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }

    /**
     * 是否为大陆手机号：1 开头的 11 位数字
     */
    public static boolean isMobileNO(String phone) {
        // matches needs the whole string to fit. "13812345678" passes, "12812345678" fails on its
        // second digit, and a 12-digit string fails on length.
        return !TextUtils.isEmpty(phone) && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * 屏幕宽度（像素）
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * count 个 [0, bound) 的随机数；distinct 为 true 时互不相同（count 不能大于 bound）
     */
    public static Integer[] random(int count, int bound, boolean distinct) {
        Random random = new Random();
        List<Integer> list = new ArrayList<>();
        // Draws until count values are kept; with distinct, repeats are dropped and drawn again. A
        // count of 0 or less returns an empty array.
        while (list.size() < count) {
            // bound must be positive, or nextInt throws.
            int n = random.nextInt(bound);
            if (!distinct || !list.contains(n)) {
                list.add(n);
            }
        }
        return list.toArray(new Integer[0]);
    }

    /**
     * 虚拟按键（导航栏）高度：屏幕真实高度减去可用高度
     */
    public static int getVirtuakeyHight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        // Saved now, because the next call reuses metrics and overwrites the height.
        int realHeight = metrics.heightPixels;
        display.getMetrics(metrics);
        // A real height of 2340 and a usable height of 2210 give 130; the result is 0 when no bar
        // takes space.
        return realHeight - metrics.heightPixels;
    }
}
