package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, across launches, which once-only events were tracked.
 */
public class PnEventHelper {
    private static PnEventHelper instance;

    private final Context context;
    private final SharedPreferences sp;

    private PnEventHelper(Context context) {
        this.context = context;
        this.sp = context.getSharedPreferences("pnsdk_events", Context.MODE_PRIVATE);
    }

    public static synchronized PnEventHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new PnEventHelper(appContext);
        }
        return instance;
    }

    /**
     * True when name was tracked before; from this call on it counts as tracked.
     */
    public boolean trackedEvent(Activity activity, String name) {
        if (sp.getBoolean(name, false)) {
            return true;
        }
        sp.edit().putBoolean(name, true).apply();
        return false;
    }
}
