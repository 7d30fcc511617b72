/*
 * Robolectric tests of the PnSDKNative bridge, driven as a page would drive it. Each test calls
 * JsApi.Method with JSON, lets the main looper run, and reads the answer back from the web view's
 * last loaded URL, "javascript:PnSDK.resolvePromise(<json>)". They cover the temporary and
 * persisted save/get, the params answer, translations and toasts, the clipboard and its log
 * switch, notify broadcasts, once-only events, the notification settings screen and exit. They
 * also check that malformed calls produce no answer.
 */
package com.pn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;


import com.bytedance.applog.AppLog;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String ANSWER = "javascript:PnSDK.resolvePromise(";
    private Application app;
    private PnMainActivity act;
    private WebView web;
    private JsApi api;

    @Before
    public void setUp() {
        TestDevice.start();
        PnLog.isOutLog = false;
        app = RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        // PnMainActivity's first fragment hosts the web view, and the bridge object is registered
        // on it under "PnSDKNative".
        BaseFragment f = (BaseFragment) act.getSupportFragmentManager().getFragments().get(0);
        web = f.getPnWebview();
        api = (JsApi) shadowOf(web).getJavascriptInterface("PnSDKNative");
    }

    /** Sends a page's call (' for "); the answer loaded into the page, null when none. */
    private JSONObject call(String json) throws Exception {
        // Resets the last loaded URL first, so an earlier answer cannot be mistaken for this
        // call's answer. When the call makes no answer, the URL stays "about:none" and null is
        // returned.
        web.loadUrl("about:none");
        api.Method(json.replace('\'', '"'));
        // Runs the work queued on the main looper, so any answer is loaded into the view before
        // the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        String u = shadowOf(web).getLastLoadedUrl();
        if (!u.startsWith(ANSWER)) return null;
        assertTrue(u.endsWith(")"));
        // Strips the prefix and the closing ")" to leave the JSON argument.
        return new JSONObject(u.substring(ANSWER.length(), u.length() - 1));
    }

    private Object result(String json) throws Exception {
        return call(json).opt("result");
    }

    @Test
    public void saveGet() throws Exception {
        // persistence false writes to PnApplication.tempCache. A get without persistence reads the
        // cache, while a persisted get finds no "k" and returns "".
        call("{'method':'save','key':'k','value':'v','persistence':false}");
        assertEquals("v", PnApplication.tempCache.get("k"));
        assertEquals("v", result("{'method':'get','promiseId':'1','key':'k'}"));
        assertEquals("", result("{'method':'get','key':'k','persistence':true}"));

        // A persisted save skips tempCache, and the number 5 comes back as the string "5".
        // defaultvalue answers for a key that was never saved.
        call("{'method':'save','key':'n','value':5,'persistence':true}");
        assertNull(PnApplication.tempCache.get("n"));
        assertEquals("5", result("{'method':'get','key':'n','persistence':true,'defaultvalue':'d'}"));
        assertEquals("d", result("{'method':'get','key':'x','persistence':true,'defaultvalue':'d'}"));
    }

    @Test
    public void params() throws Exception {
        com.pn.sdk.utils.PnSP.put("firebaseToken", "tok");
        PnSDK.startWithAppID(act, "a1", "k1", "c1", "zh");
        shadowOf(Looper.getMainLooper()).idle();
        // A value put into tempCache shows up in the params answer.
        PnApplication.tempCache.put("privateSigned", "true");
        JSONObject a = call("{'method':'params','promiseId':'7'}");
        assertEquals("7", a.getString("promiseId"));
        JSONObject r = a.getJSONObject("result");
        assertEquals("a1", r.getString("appid"));
        assertEquals("k1", r.getString("appkey"));
        assertEquals("c1", r.getString("channel"));
        assertEquals("zh", r.getString("l"));
        assertEquals("tok", r.getString("fcmToken"));
        assertEquals(app.getString(R.string.facebook_appid), r.getString("facebook_appid"));
        assertEquals("true", r.getString("privateSigned"));

        // the init / anti-addiction page's bridge answers into its own view
        web = new PnWebView(app);
        // A bridge built with a null second argument still answers into the view it was given.
        api = new JsApi(web, null);
        assertEquals("true", ((JSONObject) result("{'method':'params','promiseId':'8'}")).getString("privateSigned"));
    }

    @Test
    public void translatesAndToasts() throws Exception {
        // The method name is spelled "tranlates" as the bridge expects. Its json string becomes
        // the table that getTextTranslate reads.
        call("{'method':'tranlates','json':'{\\'HI\\':\\'Hi {0}-{1}\\'}'}");
        assertEquals("Hi a-b", PnUtils.getTextTranslate("HI", new String[]{"a", "b"}));
        assertEquals("NO {0}", PnUtils.getTextTranslate("NO {0}"));

        // "toast" shows the translation with placeholders untouched, while "androidToast" shows
        // msg as given.
        call("{'method':'toast','msg':'HI'}");
        assertEquals("Hi {0}-{1}", ShadowToast.getTextOfLatestToast());
        call("{'method':'androidToast','msg':'HI'}");
        assertEquals("HI", ShadowToast.getTextOfLatestToast());
        int n = ShadowToast.shownToastCount();
        call("{'method':'toast','msg':'{}'}");
        call("{'method':'toast','msg':''}");
        call("{'method':'androidToast','msg':'{}'}");
        call("{'method':'androidToast','msg':''}");
        // A msg of "{}" or "" shows no toast with either method.
        assertEquals(n, ShadowToast.shownToastCount());
    }

    @Test
    public void clipboard() throws Exception {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // With data, the call sets the clipboard; without data, it answers with the clip's text.
        assertNotNull(call("{'method':'clipboard','promiseId':'1','data':'abc'}"));
        assertEquals("abc", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("abc", result("{'method':'clipboard','promiseId':'2'}"));
        assertFalse(PnLog.isOutLog);

        call("{'method':'clipboard','data':'pnsdk.log'}");
        // Putting "pnsdk.log" on the clipboard does not turn logging on; reading it back through
        // the bridge does.
        assertFalse(PnLog.isOutLog);
        assertEquals("pnsdk.log", result("{'method':'clipboard','promiseId':'3'}"));
        assertTrue(PnLog.isOutLog);
    }

    @Test
    public void notifyBroadcasts() throws Exception {
        call("{'method':'notify','notice':'PnSDKPassportNotification'}");
        // The notice becomes the broadcast action, and for a payment request the data becomes the
        // "productid" extra.
        call("{'method':'notify','notice':'PnSDKRequestPaymentNotification','data':'p1'}");
        List<Intent> b = shadowOf(app).getBroadcastIntents();
        assertEquals("PnSDKPassportNotification", b.get(b.size() - 2).getAction());
        Intent p = b.get(b.size() - 1);
        assertEquals("PnSDKRequestPaymentNotification", p.getAction());
        assertEquals("p1", p.getStringExtra("productid"));
    }

    @Test
    public void eventOnce() throws Exception {
        PnApplication.configJSONObject.put("toutiao_appid", "t").put("channel", "c");
        DataHelper.initialThirdParty("c");
        call("{'method':'event','event':'lv5'}");
        call("{'method':'event','event':'lv5'}");
        // The same event sent twice reaches AppLog only once.
        assertEquals(1, Collections.frequency(AppLog.calls, "onEventV3 lv5 {}"));
    }

    @Test
    public void fcmOpensNotificationSettings() throws Exception {
        call("{'method':'fcm'}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        // "fcm" opens this app's notification settings screen.
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void exitFinishesAndKills() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        call("{'method':'exit'}");
        assertTrue(act.isFinishing());
        assertTrue(game.isFinishing());
        // exit finishes the bridge's activity and other open activities, then kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void badCallsDoNothing() throws Exception {
        // Malformed JSON, an empty method and a missing method all produce no answer.
        assertNull(call("{'method':"));
        assertNull(call("{'method':'','promiseId':'1'}"));
        assertNull(call("{'promiseId':'1'}"));
    }
}
