package com.pn.sdk.ali;

import android.content.Context;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.utils.PnLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-tap mobile login (atauth) on the carrier gateway SDK.
 */
public class AliMobileLoginHelper {
    private static final String TAG = "PnSDK AliMobileLoginHelper";
    private static final int TOKEN_TIMEOUT_MS = 5000;

    private static AliMobileLoginHelper instance;

    private final Context context;
    private final PhoneNumberAuthHelper authHelper;

    private AliMobileLoginHelper(Context context, TokenResultListener listener, String sdkInfo) {
        this.context = context;
        authHelper = PhoneNumberAuthHelper.getInstance(context, listener);
        authHelper.setAuthSDKInfo(sdkInfo);
    }

    /**
     * A null listener only gets the helper ready; a later one takes the next token answers.
     */
    public static synchronized AliMobileLoginHelper getInstance(Context context, TokenResultListener listener, String sdkInfo) {
        if (instance == null) {
            instance = new AliMobileLoginHelper(context.getApplicationContext(), listener, sdkInfo);
        } else if (listener != null) {
            instance.authHelper.setAuthListener(listener);
        }
        return instance;
    }

    public void getLoginToken(String orientation, String title, String hint) {
        PnLog.d(TAG, "getLoginToken orientation: " + orientation + " title: " + title + " hint: " + hint);
        authHelper.getLoginToken(context, TOKEN_TIMEOUT_MS);
    }

    /**
     * The message in a failure answer ({"code":..., "msg":...}), "" when it carries none.
     */
    public static String getErrorMsg(String error) {
        if (error == null) {
            return "";
        }
        try {
            return new JSONObject(error).optString("msg");
        } catch (JSONException e) {
            return "";
        }
    }
}
