/*
 * Gives the current display width in pixels from the context's resources.
 */
package com.zalsalio.oldfix.utils;

import android.content.Context;

public class ScreenUtils {
    public static int widthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
