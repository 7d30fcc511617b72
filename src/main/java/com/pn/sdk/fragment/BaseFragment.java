/*
 * Base for fragments that each host one PnWebView. A subclass must assign pnWebview in
 * onCreateView, because onViewCreated here installs a WebViewClient on it without a null check.
 * The hiddenClose flag is set by subclasses and reset to false whenever the page reports a load
 * error. On destroy the webview is stopped, emptied and destroyed.
 */
package com.pn.sdk.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * @desc BaseFragment, one for each webpage
 */

public abstract class BaseFragment extends Fragment {
    private final String TAG = "PnSDK BaseFragment";

    /**
     * Assigned by subclasses from the inflated layout, and set back to null in onDestroy so that a
     * repeated onDestroy skips the teardown.
     */
    protected PnWebView pnWebview;

    private boolean hiddenClose = false;

    /**
     * Given by SingleFragmentManager.creatFragment each time the fragment is added or shown.
     */
    protected SingleFragmentManager singleFragmentManager;

    public void setSingleFragmentManager(SingleFragmentManager singleFragmentManager) {
        this.singleFragmentManager = singleFragmentManager;
    }

    public SingleFragmentManager getSingleFragmentManager() {
        return singleFragmentManager;
    }

    public PnWebView getPnWebview() {
        return pnWebview;
    }

    /***
     * Reset hiddenClose once the webpage fails to load
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This replaces any client set earlier, and a subclass that sets its own client after
        // calling super would lose this error handling.
        pnWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                PnLog.d(TAG, "页面加载发生错误1");

                // request.isForMainFrame() is not checked, so a failed subresource also clears the
                // flag.
                hiddenClose = false;
            }
        });
    }

    public boolean isHiddenClose() {
        return hiddenClose;
    }

    public void setHiddenClose(boolean hiddenClose) {
        this.hiddenClose = hiddenClose;
    }

    /***
     * Destroy the Fragment，Simultaneous clearing of web pages
     */
    @Override
    public void onDestroy() {
        PnLog.v(TAG, "onClearWebview , clear webview!" );
        super.onDestroy();

        if (pnWebview != null) {
            // Loading is stopped and the client detached first, so no callback reaches this
            // fragment while the view is cleared and destroyed.
            pnWebview.stopLoading();
            pnWebview.setWebViewClient(null);
            pnWebview.clearHistory();
            pnWebview.clearCache(true);
            pnWebview.loadUrl("about:blank");
            pnWebview.destroy();
            pnWebview = null;
        }
    }
}
