/*
 * Fragment for the login web page. It inflates the shared webview layout, exposes a JsApi to page
 * script and, when provider "atauth" is present, sets up the Ali mobile login helper. It then
 * loads the "url" argument with hiddenClose set to true.
 */
package com.pn.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pn.sdk.R;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

/**
 * @desc LoginFragment ,webpage
 */

public class PnLoginFragment extends BaseFragment {

    private final String TAG = "PnSDK PnLoginFragment ";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pn_webview_layout, null);

        pnWebview = view.findViewById(R.id.pnWebview);
        // Page script reaches the native side through the global named JsApi.PNSDK_NATIVE.
        pnWebview.addJavascriptInterface(new JsApi(getActivity(), this), JsApi.PNSDK_NATIVE);

        //设置背景透明
        pnWebview.setBackgroundColor(0);

        // The helper is only prepared when provider "atauth" is present, and the returned instance
        // is not kept.
        if (PnUtils.containProvider("atauth")) {
            AliMobileLoginHelper.getInstance(getContext(), null, Api.getAliAuthSdkinfo());
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is set after super, which installs the handler that sets it back to false when
        // loading fails.
        setHiddenClose(true);
        // Without arguments nothing is loaded and the webview stays blank.
        if (getArguments() != null) {
            String url = getArguments().getString("url");
            PnLog.d(TAG, "loadurl: " + url);
            pnWebview.loadUrl(url);
        }
    }
}
