package com.pn.sdk;

import android.app.Activity;

import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnSP;

/**
 * What the game calls.
 */
public class PnSDK {

    /**
     * Starts the SDK from the game's activity; PnApplication knows that activity by this name.
     */
    public static void startWithAppID(Activity activity, String appid, String appkey, String channel, String langid) {
        if (activity != null) {
            PnSP.put("gameActivityName", activity.getLocalClassName());
        }
        Api.getInstance().init(appid, appkey, channel, langid);
    }

    public static void signOut(Activity activity) {
        Api.getInstance().signOut(activity);
    }

    /**
     * The signed-in account's claims from the stored jwt, null when not signed in.
     */
    public static PnJwtUtil getAccountInfo() {
        return Api.isSigned() ? PnJwtUtil.parseJwt() : null;
    }
}
