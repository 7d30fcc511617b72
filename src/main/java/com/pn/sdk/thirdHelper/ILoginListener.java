package com.pn.sdk.thirdHelper;

public interface ILoginListener {
    /**
     * @param state  whether the provider authorised the player
     * @param openid the provider's id or token for the server, "" on failure
     * @param error  a message to show, "" when there is none
     */
    void onLoginResult(boolean state, String openid, String error);
}
