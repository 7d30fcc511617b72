/*
 * Reads the "jwt" string from PnSP, base64url-decodes its second dot-separated part and parses
 * that as JSON. The getters read claims with optString, which gives "" for a missing claim.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The claims of the stored "jwt" (its middle, base64url part). With no token, or one that does
 * not parse, every claim is empty.
 */
public class PnJwtUtil {
    private static final String TAG = "PnSDK PnJwtUtil";

    private final JSONObject claims;

    private PnJwtUtil(JSONObject claims) {
        this.claims = claims;
    }

    public static PnJwtUtil parseJwt() {
        String jwt = (String) PnSP.get("jwt", "");
        String[] parts = jwt.split("\\.");
        // For "a.b.c" parts[1] is "b"; an empty token, or one with no dot, fails this check and
        // gets empty claims.
        if (!TextUtils.isEmpty(jwt) && parts.length > 1) {
            try {
                // URL_SAFE and NO_PADDING match base64url, which uses - and _ and may drop the
                // trailing =.
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                return new PnJwtUtil(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException | JSONException e) {
                PnLog.e(TAG, "parseJwt failed: " + e);
            }
        }
        return new PnJwtUtil(new JSONObject());
    }

    public String getIdentifier() {
        return claims.optString("identifier");
    }

    public String getProvider() {
        return claims.optString("provider");
    }
}
