package com.pn.sdk.utils;

import android.util.Log;

/**
 * SDK logging on android.util.Log. Verbose, debug and info lines are written only while
 * isOutLog is on (the bridge's clipboard call "pnsdk.log" turns it on); warnings and errors always.
 */
public class PnLog {
    private static final String TAG = "PnSDK";

    public static boolean isOutLog = false;

    public static void v(String tag, String msg) {
        if (isOutLog) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isOutLog) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isOutLog) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * For values that should not reach a release log (app ids, keys).
     */
    public static void i_permission(String tag, String msg) {
        i(tag, msg);
    }
}
