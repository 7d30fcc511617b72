/*
 * Shows a short toast on the application context, posted through JsUtils.executeMain. The
 * translate form first looks up the key's text with PnUtils.getTextTranslate.
 */
package com.pn.sdk.utils;

import android.widget.Toast;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsUtils;

public class PnMessage {

    public static void showMessage(final String msg) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PnApplication.mPnApplication, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessageTranslate(String key) {
        showMessage(PnUtils.getTextTranslate(key));
    }
}
