package com.pn.sdk;

import com.android.billingclient.api.BillingClient;
import com.bytedance.applog.AppLog;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.pn.sdk.application.PnApplication;
import com.tapdb.sdk.TapDB;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Each test's device: the SDKs' init providers run as on a device before the app starts, and the
 * static state that outlives one Robolectric application is cleared.
 */
public final class TestDevice {

    public static void start() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pn.sdk.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pn.sdk.FacebookInitProvider");
        PnApplication.tempCache.clear();
        ReflectionHelpers.setStaticField(PnApplication.class, "startedActivityCount", 0);
        ReflectionHelpers.setStaticField(PnApplication.class, "isForground", false);
        ReflectionHelpers.<List<?>>getStaticField(PnApplication.class, "sActivity").clear();
        PnApplication.gameActivity = null;
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        BillingClient.purchaseFlowResponse = null;
        TapDB.calls.clear();
        AppLog.calls.clear();
    }
}
