/*
 * Converts dp values to pixels for the context's display.
 */
package com.veltefen.baselib.utils;

import android.content.Context;
import android.util.TypedValue;

public class DimensionPixelUtil {

    public static float dip2px(Context context, float dip) {
        // Scales by the display density without rounding: 16 at density 3.0 gives 48.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
