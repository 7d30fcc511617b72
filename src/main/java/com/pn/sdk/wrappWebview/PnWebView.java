/*
 * A WebView subclass whose two constructors, one for code and one for layout inflation, both apply
 * the same settings in init, so pages behave alike however the view is made.
 */
package com.pn.sdk.wrappWebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the SDK's pages (file:///android_asset/pnsdk/ui/pages/), with JavaScript on
 * for the PnSDKNative bridge.
 */
public class PnWebView extends WebView {

    public PnWebView(Context context) {
        super(context);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage gives the pages localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        // Allows the view to load file: URLs.
        settings.setAllowFileAccess(true);
    }
}
