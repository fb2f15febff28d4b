/*
 * Logs error text under one fixed tag in debug builds only; release builds drop it.
 */
package com.zalsalio.oldfix.utils;

import android.util.Log;

import com.zalsalio.oldfix.BuildConfig;

public class PLog {
    private static final String TAG = "oldfix";

    public static void e(String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, String.valueOf(msg));
        }
    }
}
