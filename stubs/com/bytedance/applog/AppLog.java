/* Stand-in for the Toutiao (Ocean Engine) AppLog SDK (stubs/: not served). It sends nothing; it keeps each call it was given, its own and GameReportHelper's, in calls. */
package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    public static final List<String> calls = new ArrayList<>();

    public static void setEnableLog(boolean enable) {
        calls.add("setEnableLog " + enable);
    }

    public static void init(Context context, InitConfig config) {
        calls.add("init " + config.getAid() + " " + config.getChannel());
    }

    public static void setUserUniqueID(String id) {
        calls.add("setUserUniqueID " + id);
    }

    public static void onEventV3(String event, JSONObject params) {
        calls.add("onEventV3 " + event + " " + params);
    }
}
