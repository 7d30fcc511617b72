package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values of pnsdk/config.json.
 */
public class PnConfigParameterUtil {
    private static final String TAG = "PnSDK PnConfigParameterUtil";

    /**
     * The value of key, "" when absent. Before PnApplication has parsed the file (initAppFlyer runs
     * first) it is read from the assets.
     */
    public static String getConfig(String key) {
        JSONObject config = PnApplication.configJSONObject;
        if (config == null) {
            try {
                config = new JSONObject(PnUtils.getAssetsJson("pnsdk/config.json"));
            } catch (JSONException e) {
                PnLog.e(TAG, "config.json is not readable: " + e);
                return "";
            }
        }
        return config.optString(key, "");
    }
}
