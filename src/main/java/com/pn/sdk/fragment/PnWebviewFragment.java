/*
 * Fragment for a general web page. Before loading the "url" argument, it copies every other
 * argument into the shared PnApplication.tempCache as a string, so page script can read those
 * values. Subclasses can supply a different JsApi by overriding createJsApi.
 */
package com.pn.sdk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * @desc WebviewFragment, one for each webpage
 */

public class PnWebviewFragment extends BaseFragment {

    private final String TAG =  "PnSDK PnWebviewFragment ";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pn_webview_layout, null);

        pnWebview = view.findViewById(R.id.pnWebview);
        pnWebview.addJavascriptInterface(createJsApi(), JsApi.PNSDK_NATIVE);

        return view;
    }

    /**
     * This is called once from each onCreateView, and its result is bound under
     * JsApi.PNSDK_NATIVE.
     */
    protected JsApi createJsApi() {
        return new JsApi(getActivity(), this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments the method returns early, so the cache is left as it was and the
        // webview stays blank.
        if (getArguments() == null) {
            PnLog.e(TAG, "获取页面url失败，return");
            return;
        }

        String url = getArguments().getString("url");
        PnLog.d(TAG, "loadurl: " + url);

        // The page's other values reach it through JsApi.params(), which returns the cache.
        for (String key : getArguments().keySet()) {
            if (!TextUtils.equals(key, "url")) {
                Object value = getArguments().get(key);
                // Values are stored as their toString() text, so an int 5 becomes "5" and a null
                // stays null; a key written here overwrites the entry with the same name that is
                // already in the cache.
                PnApplication.tempCache.put(key, value == null ? null : value.toString());
            }
        }

        // The cache is filled before the load starts, so the page sees these values when it first
        // reads them.
        pnWebview.loadUrl(url);
    }

}
