/*
 * Checks what happens at startup and in SDK init: PnApplication reading and caching config.json,
 * exitApp, the timed recovery of purchases while the app is in the foreground, and
 * PnSDK.startWithAppID. The Views shadow replaces ShadowWebView for PnWebView and records every
 * instance created. The tests can then find a page by its last loaded URL even when it belongs to
 * no activity they hold. setUp saves the cached config before TestDevice.start clears tempCache,
 * and resets PnUtils.deviceId so that it is computed again.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartupInitTest.Views.class)
public class StartupInitTest {

    public static class GameActivity extends Activity {}

    /**
     * Every PnWebView created gets one of these shadows, added to all in creation order; setUp
     * empties the list.
     */
    @Implements(PnWebView.class)
    public static class Views extends ShadowWebView {
        static final List<Views> all = new ArrayList<>();
        public Views() { all.add(this); }
    }

    private Application app;
    private String cached;

    @Before
    public void setUp() {
        // Read first, because TestDevice.start clears tempCache, and the config cached there at
        // application start would be lost.
        cached = PnApplication.tempCache.get("config");
        TestDevice.start();
        Views.all.clear();
        ReflectionHelpers.setStaticField(PnUtils.class, "deviceId", null);
        app = RuntimeEnvironment.getApplication();
    }

    private static List<String> urls() {
        List<String> u = new ArrayList<>();
        for (Views v : Views.all) u.add(v.getLastLoadedUrl());
        return u;
    }

    private List<Intent> payments() {
        List<Intent> l = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("PnSDKRequestPaymentNotification".equals(i.getAction())) l.add(i);
        return l;
    }

    /**
     * The failure is only visible as a log line under the "PnSDK Api" tag, starting with
     * "getInstanceId failed".
     */
    private static boolean tokenFailed() {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PnSDK Api"))
            if (l.msg.startsWith("getInstanceId failed")) return true;
        return false;
    }

    private static void idle2min() {
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    }

    @Test
    public void startUpReadsCachesAndParsesConfig() throws Exception {
        String json = PnUtils.getAssetsJson("pnsdk/config.json");
        assertTrue(json.contains("\"appid\""));
        // At application start the asset JSON is cached unchanged in tempCache and under both PnSP
        // keys, then parsed into configJSONObject.
        assertEquals(json, cached);
        assertEquals(json, PnSP.get("config", ""));
        assertEquals(json, PnSP.get("localConfigJson", ""));
        assertTrue(PnApplication.configJSONObject.has("antiaddiction"));
        assertEquals("", PnConfigParameterUtil.getConfig("appid"));
        // initAppFlyer reads config before configJSONObject is parsed
        PnApplication.configJSONObject = null;
        // With configJSONObject null, getConfig must still return "false" and "[]" for these keys
        // instead of failing.
        assertEquals("false", PnConfigParameterUtil.getConfig("antiaddiction"));
        assertEquals("[]", PnConfigParameterUtil.getConfig("providers"));
    }

    @Test
    public void exitAppFinishesLiveActivities() {
        Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        // An activity destroyed before exitApp must be skipped, while both live activities are
        // finished.
        gone.pause().stop().destroy();
        PnApplication.exitApp();
        assertTrue(a.isFinishing());
        assertTrue(b.isFinishing());
    }

    @Test
    public void foregroundTaskRecoversPurchasesUntilAllStopped() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).create();
        // Called between create and start, so the game activity is already known when its start
        // makes the app foreground.
        PnSDK.startWithAppID(game.get(), "a", "k", "c", "en");
        game.start().resume();
        assertSame(game.get(), PnApplication.gameActivity);
        BillingClient.purchases.add(new Purchase(
                "{\"productId\":\"gem\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}", "sig"));
        // Turning antiaddiction on makes the same timed run load antiaddiction.html.
        PnApplication.configJSONObject.put("antiaddiction", true);

        // The recovery runs 120 seconds after start: nothing at 119 s, one payment broadcast after
        // one more second.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertTrue(payments().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, payments().size());
        Intent i = payments().get(0);
        assertEquals("gem", i.getStringExtra("productid"));
        // A recovered purchase is sent with exchange true and the purchase's productId as
        // productid.
        assertTrue(i.getBooleanExtra("exchange", false));
        assertTrue(urls().contains("file:///android_asset/pnsdk/ui/pages/antiaddiction.html"));

        // another activity comes and goes: still in the foreground
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        // The purchase is never consumed, so the next two-minute run finds it and broadcasts
        // again.
        idle2min();
        assertEquals(2, payments().size());

        // Once the game stops, no started activity is left and further periods broadcast nothing.
        game.pause().stop();
        idle2min();
        idle2min();
        assertEquals(2, payments().size());
    }

    @Test
    public void startWithAppIdInitialisesSdk() throws Exception {
        PnSP.put("firebaseToken", "old");
        Activity act = Robolectric.buildActivity(GameActivity.class).setup().get();

        // On the first call the app id and channel come from the arguments.
        PnSDK.startWithAppID(act, "A", "K", "C", "en");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", PnUtils.getAppId());
        assertEquals("C", PnUtils.getChannel());

        // Values in the config then win over the arguments for appid and channel, while key and
        // language still come from the call.
        PnApplication.configJSONObject.put("appid", "CA").put("channel", "CC");
        PnSDK.startWithAppID(act, "A", "K2", "C", "zh");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CA", PnUtils.getAppId());
        assertEquals("K2", PnUtils.getAppKey());
        assertEquals("CC", PnUtils.getChannel());
        assertEquals("zh", PnUtils.getLanguage());
        // The game activity's class name is stored without its package, e.g.
        // "StartupInitTest$GameActivity".
        assertEquals("StartupInitTest$GameActivity", PnSP.get("gameActivityName", ""));
        assertFalse(PnUtils.getDeviceId().isEmpty());

        Views init = null;
        for (Views v : Views.all)
            if ("file:///android_asset/pnsdk/ui/pages/init.html".equals(v.getLastLoadedUrl())) init = v;
        assertNotNull(init);
        // Init loads init.html into a PnWebView that has the JsApi bridge under "PnSDKNative".
        assertTrue(init.getJavascriptInterface("PnSDKNative") instanceof JsApi);
        // wait for FirebaseInstanceId's failure to reach Api's listener
        for (int n = 0; n < 200 && !tokenFailed(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(tokenFailed());
        // When fetching a token fails, the stored token "old" is kept.
        assertEquals("old", PnUtils.getFirebaseToken());
    }
}
