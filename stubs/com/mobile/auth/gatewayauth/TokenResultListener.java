/* Stand-in for the carrier one-tap login SDK's listener (stubs/: not served). */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String token);

    void onTokenFailed(String error);
}
