/*
 * Converts dp to pixels by display density. The many alias names all end in the same rounding
 * helper, and the forms that take a Context use that context's resources.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp to px. The forms without a Context use the system display density.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        return toPx(context.getResources().getDisplayMetrics(), dp);
    }

    public static int dp2px(float dp) {
        return toPx(Resources.getSystem().getDisplayMetrics(), dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dip2px(float dp) {
        return dp2px(dp);
    }

    public static int dipToPx(float dp) {
        return dp2px(dp);
    }

    public static int dp(float dp) {
        return dp2px(dp);
    }

    public static int toPx(float dp) {
        return dp2px(dp);
    }

    public static int dp2pxDefault(float dp) {
        return dp2px(dp);
    }

    public static int dpToPxWithSystemDensity(float dp) {
        return dp2px(dp);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static DisplayMetrics getScreenMetrics(Context context) {
        return getDisplayMetrics(context);
    }

    private static int toPx(DisplayMetrics metrics, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px. Negative values round toward zero after the shift,
        // so -3 dp gives -4.
        return (int) (dp * metrics.density + 0.5f);
    }
}
