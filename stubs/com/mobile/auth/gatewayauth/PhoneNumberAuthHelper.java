/*
 * Stand-in for the carrier one-tap login SDK (stubs/: not served). A login token needs a carrier's
 * mobile network, which this machine has not: every token request fails through onTokenFailed.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public class PhoneNumberAuthHelper {
    private TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthSDKInfo(String sdkInfo) {
    }

    public void getLoginToken(Context context, int timeoutMs) {
        listener.onTokenFailed("{\"code\":\"NO_CARRIER_NETWORK\",\"msg\":\"No carrier mobile network for one-tap login\"}");
    }
}
