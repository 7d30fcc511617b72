/*
 * Robolectric tests of DataHelper's forwarding of analytics to TapDB and AppLog, whose static
 * calls lists record each call as a string. Setup puts the "tapdb", "toutiao_appid" and "channel"
 * keys into the shared config and initialises the trackers, so each test starts with both backends
 * enabled. The tests cover once-only events, payment amounts, the sign-in time windows measured
 * from the stored "opentime", and whether sign-in reaches an unconfigured backend. A last test
 * checks that PnFirebaseMessagingService stores the push token and turns each message into its own
 * notification.
 */
package com.pn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import com.bytedance.applog.AppLog;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.firebase.PnFirebaseMessagingService;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.PnEventHelper;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.tapdb.sdk.TapDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPushTest {
    /**
     * Registered below as the launcher activity, so a notification's tap intent has a target to
     * resolve to.
     */
    public static class GameActivity extends Activity {}

    private Activity act;
    private JSONObject cfg;

    @Before
    public void setUp() throws Exception {
        TestDevice.start();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // A shared mutable object: changes made by one test, such as the key removals in
        // signInAndAccountReachConfiguredOnly, are visible wherever the config is read.
        cfg = PnApplication.configJSONObject;
        cfg.put("tapdb", "k").put("toutiao_appid", "a").put("channel", "c");
        DataHelper.initialThirdParty("ch");
    }

    private static List<String> calls(String... s) {
        return Arrays.asList(s);
    }

    /**
     * Clears the AppLog recording and returns only what this one track produced; "[]" means
     * nothing was forwarded.
     */
    private String evt(String name, boolean once) {
        AppLog.calls.clear();
        DataHelper.evtTrack(act, name, once);
        return AppLog.calls.toString();
    }

    @Test
    public void initKeepsFirstOpenTime() throws Exception {
        // "k" comes from the config's tapdb key and "ch" from the initialThirdParty argument.
        assertEquals(calls("init k ch null"), TapDB.calls);
        assertTrue(AppLog.calls.contains("init a c"));
        // opentime is stored in seconds on the first init, so it must lie within 5 s of now.
        long first = (long) PnSP.get("opentime", 0L);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - first) < 5);
        PnSP.put("opentime", 5L);
        DataHelper.initialThirdParty("ch");
        // A later init leaves an existing opentime alone.
        assertEquals(5L, PnSP.get("opentime", 0L));
    }

    @Test
    public void onceOnlyNamesAcrossLaunches() {
        assertEquals("[onEventV3 lv {}]", evt("lv", true));
        assertEquals("[]", evt("lv", true));
        // Even after the PnEventHelper singleton is reset, the name stays suppressed, so the
        // once-record outlives the in-memory instance.
        ReflectionHelpers.setStaticField(PnEventHelper.class, "instance", null);
        assertEquals("[]", evt("lv", true));
        // With once false, the name is forwarded on every call.
        assertEquals("[onEventV3 lv {}]", evt("lv", false));
        assertEquals("[onEventV3 lv {}]", evt("lv", false));
    }

    @Test
    public void stdNamesGoOutAsStandardEvents() {
        // evtTrack's own once-check marks "stdlevel" first, so Toutiao's transfer skips it.
        assertEquals("[]", evt("stdlevel", true));
        PnEventHelper h = PnEventHelper.getInstance(act);
        assertTrue(h.trackedEvent(act, "af_add_to_cart"));
        assertTrue(h.trackedEvent(act, "add_to_cart"));
        assertFalse(h.trackedEvent(act, "af_content_view"));
        // Even with once false, a "std" name goes out the first time and the repeat forwards
        // nothing.
        assertEquals("[onEventV3 stdhour1 {}]", evt("stdhour1", false));
        assertEquals("[]", evt("stdhour1", false));
    }

    @Test
    public void paymentAmounts() {
        TapDB.calls.clear();
        AppLog.calls.clear();
        // TapDB gets the amount in hundredths: 9.5 becomes 950, and 4.99 becomes 499 rather than
        // 498, so the float is rounded, not truncated. TapDB.calls.get(2) matching the third
        // payment shows one TapDB call per payment.
        DataHelper.paymentSuccess(act, "p1", 9.5f, "o1", "USD", "n");
        DataHelper.paymentSuccess(act, "p2", 6.99f, "o2", "USD", "n");
        DataHelper.paymentSuccess(act, "p3", 4.99f, "o3", "USD", "n");
        assertEquals("onCharge o1 p1 950 USD google", TapDB.calls.get(0));
        // AppLog's purchase call reports whole units, so 6.99 appears as 6.
        assertEquals("onEventPurchase p2 1 ¥ true 6", AppLog.calls.get(1));
        assertEquals("onCharge o3 p3 499 USD google", TapDB.calls.get(2));
    }

    // Toutiao keeps its own once-only key, apart from Firebase's "tutorial_complete".
    @Test
    public void tutorialOnceToToutiao() {
        AppLog.calls.clear();
        DataHelper.eventCompletedTutorial(act);
        // The second call is suppressed, leaving a single quest call.
        DataHelper.eventCompletedTutorial(act);
        assertEquals(calls("onEventQuest  true"), AppLog.calls);
    }

    /**
     * Sets opentime to "ago" seconds before now, runs trackLoginTime and returns the AppLog calls
     * it made.
     */
    private String login(long ago) throws Exception {
        AppLog.calls.clear();
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(5); // same second as DataHelper
        PnSP.put("opentime", System.currentTimeMillis() / 1000 - ago);
        DataHelper.trackLoginTime(act);
        return AppLog.calls.toString();
    }

    @Test
    public void loginTimeWindows() throws Exception {
        // The checks pin the window edges in seconds: signin_2 starts at 7200, signin_8 at 28800
        // and signin_24 at 86400. signin_48 fires from 172800 up to 259199 and stops at 259200.
        assertEquals("[]", login(7199));
        assertEquals("[onEventV3 signin_2 {}]", login(7200));
        assertEquals("[]", login(28799));
        assertEquals("[onEventV3 signin_8 {}]", login(28800));
        assertEquals("[]", login(86399));
        assertEquals("[onEventV3 signin_24 {}]", login(86400));
        assertEquals("[]", login(172799));
        assertEquals("[]", login(259200));
        assertEquals("[onEventV3 signin_48 {}]", login(259199));
    }

    @Test
    public void signInAndAccountReachConfiguredOnly() throws Exception {
        // Builds a token shaped like a JWT, "h.<payload>.s", with a URL-safe unpadded base64
        // payload, from which DataHelper reads "identifier" and "provider".
        String claims = "{\"identifier\":\"u1\",\"provider\":\"google\"}";
        PnSP.put("jwt", "h." + Base64.encodeToString(claims.getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s");
        TapDB.calls.clear();
        AppLog.calls.clear();
        DataHelper.didSignIn(act);
        DataHelper.trackAccount(act, "s1", 7);
        // TapDB receives user, server and level. AppLog registers with the provider, sets the
        // unique id, logs the login and then the level.
        assertEquals(calls("setUser u1", "setServer s1", "setLevel 7"), TapDB.calls);
        assertEquals(calls("onEventRegister google true", "setUserUniqueID u1", "onEventLogin  true",
                "onEventUpdateLevel 7"), AppLog.calls);

        cfg.remove("tapdb");
        cfg.remove("toutiao_appid");
        // With both keys removed and the trackers re-initialised, neither backend receives
        // anything.
        DataHelper.initialThirdParty("ch");
        TapDB.calls.clear();
        AppLog.calls.clear();
        DataHelper.didSignIn(act);
        DataHelper.trackAccount(act, "s1", 7);
        assertTrue(TapDB.calls.isEmpty());
        assertTrue(AppLog.calls.isEmpty());
    }

    private static RemoteMessage msg(String title, String body) {
        Bundle b = new Bundle();
        // These gcm.n keys make the RemoteMessage carry a notification payload with this title and
        // body.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        return new RemoteMessage(b);
    }

    @Test
    public void pushTokenAndNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, GameActivity.class);
        // The service needs a launcher activity to point notification taps at; this registers
        // GameActivity as one.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, f);

        PnFirebaseMessagingService s = Robolectric.buildService(PnFirebaseMessagingService.class).create().get();
        // The new token is stored where PnUtils.getFirebaseToken reads it back.
        s.onNewToken("tok1");
        assertEquals("tok1", PnUtils.getFirebaseToken());

        s.onMessageReceived(msg("T1", "B1"));
        s.onMessageReceived(msg("T2", "B2"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        ShadowNotificationManager snm = shadowOf(nm);
        List<Notification> all = snm.getAllNotifications();
        // Two messages give two notifications, and the distinct titles checked below show the
        // second does not replace the first.
        assertEquals(2, all.size());
        assertNotNull(nm.getNotificationChannel("pnsdk"));
        for (Notification n : all) {
            assertEquals("pnsdk", n.getChannelId());
            String t = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            assertEquals(t.replace('T', 'B'), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Each tap intent opens the launcher activity, through an immutable PendingIntent.
            assertEquals(game, shadowOf(n.contentIntent).getSavedIntent().getComponent());
            assertTrue(shadowOf(n.contentIntent).isImmutable());
        }
        assertNotEquals(all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                all.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
