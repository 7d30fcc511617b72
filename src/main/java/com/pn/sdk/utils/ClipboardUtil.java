/*
 * Reads and writes the primary clipboard through the activity's ClipboardManager, each action
 * posted through JsUtils.executeMain. A read hands its text to the callback, "" when the clipboard
 * is empty.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.pn.sdk.wrappWebview.JsUtils;

/**
 * Clipboard reads and writes for the bridge, run on the main thread.
 */
public class ClipboardUtil {

    public interface ClipboardCallback {
        /**
         * Called from inside the posted runnable with the clipboard text.
         */
        void invoke(String data);
    }

    public static void getClipboardText(final Activity activity, final ClipboardCallback callback) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cm.getPrimaryClip();
                String text = "";
                if (clip != null && clip.getItemCount() > 0) {
                    // Only the first item is read; coerceToText turns a URI or intent item into
                    // text, so any clip gives a string.
                    text = clip.getItemAt(0).coerceToText(activity).toString();
                }
                callback.invoke(text);
            }
        });
    }

    public static void setClipboardText(final Activity activity, final String text) {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Stored as plain text under the label "pnsdk", replacing the clipboard's content.
                cm.setPrimaryClip(ClipData.newPlainText("pnsdk", text));
            }
        });
    }
}
