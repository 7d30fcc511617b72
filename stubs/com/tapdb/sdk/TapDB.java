/* Stand-in for the TapDB analytics SDK (stubs/: not served). It sends nothing; it keeps each call it was given in calls. */
package com.tapdb.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TapDB {
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context context, String appId, String channel, String gameVersion) {
        calls.add("init " + appId + " " + channel + " " + gameVersion);
    }

    public static void setHost(String host) {
        calls.add("setHost " + host);
    }

    public static void setUser(String userId) {
        calls.add("setUser " + userId);
    }

    public static void setServer(String server) {
        calls.add("setServer " + server);
    }

    public static void setLevel(int level) {
        calls.add("setLevel " + level);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        calls.add("onCharge " + orderId + " " + product + " " + amount + " " + currencyType + " " + payment);
    }
}
