package com.pn.sdk.wrappWebview;

import android.webkit.WebView;

/**
 * Loads a "javascript:" call into the page; run on the main thread through JsUtils.executeMain.
 */
public class CallJsThread extends Thread {
    private final WebView webView;
    private final String js;

    public CallJsThread(WebView webView, String js) {
        this.webView = webView;
        this.js = js;
    }

    @Override
    public void run() {
        webView.loadUrl(js);
    }
}
