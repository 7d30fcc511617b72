package com.pn.sdk.fragment;

import com.pn.sdk.wrappWebview.JsApi;

/**
 * The payment page (delivery.html); its bridge carries the billing client.
 */
public class PnPaymentFragment extends PnWebviewFragment {

    @Override
    protected JsApi createJsApi() {
        return new JsApi(getActivity(), this, true);
    }
}
