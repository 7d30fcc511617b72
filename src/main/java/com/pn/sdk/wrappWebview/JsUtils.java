package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

public class JsUtils {

    /**
     * Runs the task on the main thread: at once when called there, else posted to it.
     */
    public static void executeMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
