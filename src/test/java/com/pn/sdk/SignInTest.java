/*
 * Exercises the bridge's login method for each provider, plus logout and PnSDK.signOut, against
 * one PnMainActivity built without an intent. Each call goes through the first fragment's JsApi
 * and idles the main looper. The answer is then read as the last URL loaded into that page, in the
 * form built by resolved(). Provider screens are never really shown: their for-result intents are
 * answered with receiveResult, or, for the carrier one-tap login, through the listener held by
 * AliMobileLoginHelper. WechatHelper statics are cleared in setUp so that WeChat registration from
 * one test does not carry into the next.
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Page loaded at start; while answer() still equals it, no promise was resolved.
     */
    static final String MAIN = "file:///android_asset/pnsdk/ui/pages/main.html";
    PnMainActivity act;
    BaseFragment page;
    JsApi js;

    @Before
    public void setUp() {
        TestDevice.start();
        // WechatHelper keeps its api object and login listener in statics that outlive one test's
        // application.
        ReflectionHelpers.setStaticField(WechatHelper.class, "api", null);
        WechatHelper.wechatLoginListener = null;
        act = Robolectric.buildActivity(PnMainActivity.class).setup().get();
        // The activity opened without a type shows a single fragment, the one whose bridge all
        // calls go to.
        page = (BaseFragment) act.getSupportFragmentManager().getFragments().get(0);
        js = (JsApi) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative");
    }

    void call(String json) {
        js.Method(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The promiseId is echoed in resolvePromise, so each assertion can tell which login call was
     * answered.
     */
    void login(String provider, int id) {
        call("{\"method\":\"login\",\"provider\":\"" + provider + "\",\"promiseId\":\"" + id + "\"}");
    }

    String answer() {
        return shadowOf(page.getPnWebview()).getLastLoadedUrl();
    }

    String resolved(String body) {
        // Exact form of a page answer; body is the object content without its outer braces.
        return "javascript:PnSDK.resolvePromise({" + body + "})";
    }

    boolean sent(String action) {
        // Scans every broadcast sent through the application so far, not only the latest one.
        for (Intent i : shadowOf(act.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /**
     * privateSigned is saved only in memory (persistence false) and jwt persistently; after both,
     * Api.isSigned() must be true.
     */
    void signedIn() {
        call("{\"method\":\"save\",\"key\":\"privateSigned\",\"value\":\"true\",\"persistence\":false}");
        call("{\"method\":\"save\",\"key\":\"jwt\",\"value\":\"j\",\"persistence\":true}");
        assertTrue(Api.isSigned());
    }

    void assertSignedOut() {
        assertFalse(Api.isSigned());
        // The "-" default shows the key was removed from PnSP rather than set to an empty value.
        assertEquals("-", PnSP.get("jwt", "-"));
        assertEquals("-", PnSP.get("loginType", "-"));
        assertTrue(sent("PnSDKPassportNotification"));
        assertEquals("BYE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleSignInAnswersPageThenLogout() throws Exception {
        login("google", 1);
        // The Google login starts the Play services sign-in activity for a result.
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertTrue(r.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // A cancel with no data resolves the promise with only its id, shows "INTERNAL_ERROR" and
        // stores no loginType.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(resolved("\"promiseId\":\"1\""), answer());
        assertEquals("INTERNAL_ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals("-", PnSP.get("loginType", "-"));

        login("google", 2);
        r = shadowOf(act).getNextStartedActivityForResult();
        // What SignInHubActivity answers on success (zaa = fromJson).
        GoogleSignInAccount a = GoogleSignInAccount.zaa(
                "{\"id\":\"g1\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        // The result intent carries the account under "googleSignInAccount"; its id "g1" comes
        // back as openid with an empty error, and loginType becomes "google".
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", a));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(resolved("\"promiseId\":\"2\",\"result\":{\"openid\":\"g1\"},\"error\":\"\""), answer());
        assertEquals("google", PnSP.get("loginType", ""));
        assertFalse(act.isFinishing());

        signedIn();
        call("{\"method\":\"logout\"}");
        assertSignedOut();
    }

    @Test
    public void facebookCancelAnswersPageAndSignOutLogsOut() {
        login("facebook", 3);
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // The Facebook login goes through FacebookActivity for a result.
        assertEquals(FacebookActivity.class.getName(), r.intent.getComponent().getClassName());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(resolved("\"promiseId\":\"3\""), answer());
        // Unlike the Google cancel, a Facebook cancel answers the promise without any toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // A current token and loginType "facebook" stand for a finished Facebook login, so signOut
        // has a token to clear.
        AccessToken.setCurrentAccessToken(new AccessToken("t", "000000000000000", "u",
                null, null, null, null, null, null, null));
        PnSP.put("loginType", "facebook");
        signedIn();
        PnSDK.signOut(act);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertSignedOut();
    }

    @Test
    public void facebookShareResultReachesListener() {
        // One-element array so the lambda can hand its result back to the test.
        final String[] got = {null};
        Api.getInstance().facebookFeedWithImage(act, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888),
                (ok, err) -> got[0] = ok + "|" + err);
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // No Facebook app and no token here: the share dialog goes through FacebookActivity with its error.
        Activity fb = Robolectric.buildActivity(FacebookActivity.class, r.intent).setup().get();
        // The listener is only called once the share result returns to act, not while
        // FacebookActivity runs.
        assertNull(got[0]);
        // FacebookActivity's result code and intent are passed back to act as its activity result.
        shadowOf(act).receiveResult(r.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        assertEquals("false|Unable to show the provided content via the web or the installed version"
                + " of the Facebook app. Some dialogs are only supported starting API 14.", got[0]);
    }

    @Test
    public void wechatRegistrationAndNotInstalled() throws Exception {
        // An empty provider, "twitter" and an unregistered "wechat" all leave the page unanswered,
        // start nothing and show no toast.
        login("", 4);
        login("twitter", 5);
        login("wechat", 6);
        assertEquals(MAIN, answer());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());

        // Broadcast sent when the WeChat SDK registers the app.
        String reg = "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";
        PnApplication.configJSONObject.put("providers", new JSONArray("[\"wechat\"]"));
        // Providers include wechat but no wx_appid is set yet.
        Api.getInstance().init("a", "k", "c", "en");
        PnApplication.configJSONObject.put("wx_appid", "wx1");
        PnApplication.configJSONObject.put("providers", new JSONArray("[\"google\"]"));
        // wx_appid is set but wechat is missing from providers; the check below covers both init
        // calls, so neither registered.
        Api.getInstance().init("a", "k", "c", "en");
        assertFalse(sent(reg));
        PnApplication.configJSONObject.put("providers", new JSONArray("[\"google\",\"wechat\"]"));
        // Only with both wx_appid and wechat in providers does init register the app.
        Api.getInstance().init("a", "k", "c", "en");
        assertTrue(sent(reg));

        // A listener placed before the call must still be in place after a login that fails
        // because WeChat is not installed.
        ILoginListener earlier = (s, o, e) -> { };
        WechatHelper.wechatLoginListener = earlier;
        login("wechat", 7);
        assertEquals("微信未安装!", ShadowToast.getTextOfLatestToast());
        assertSame(earlier, WechatHelper.wechatLoginListener);
        assertFalse(act.isFinishing());
    }

    @Test
    public void atauthFailureThenTokenOpensProviderPage() throws Exception {
        // Without an atauth_key in the config, an atauth login is not answered and shows nothing.
        login("atauth", 8);
        assertEquals(MAIN, answer());
        assertEquals(0, ShadowToast.shownToastCount());

        PnApplication.configJSONObject.put("atauth_key", "k");
        // With a key but no carrier mobile network, the promise is resolved with only its id and a
        // toast explains why.
        login("atauth", 9);
        assertEquals(resolved("\"promiseId\":\"9\""), answer());
        assertEquals("No carrier mobile network for one-tap login", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        // The carrier SDK's later answer, through the listener Api.ali gave it.
        Object auth = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(AliMobileLoginHelper.class, "instance"), "authHelper");
        // The carrier SDK's listener, taken from the authHelper of AliMobileLoginHelper's static
        // instance.
        TokenResultListener carrier = ReflectionHelpers.getField(auth, "listener");
        // An empty token is ignored: no activity is started.
        carrier.onTokenSuccess("");
        assertNull(shadowOf(act).getNextStartedActivity());
        // A non-empty token finishes this activity, stores loginType "atauth" and starts
        // PnMainActivity with TYPE_REQUEST_LOGIN.
        carrier.onTokenSuccess("tok");
        assertTrue(act.isFinishing());
        assertEquals("atauth", PnSP.get("loginType", ""));
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PnMainActivity.TYPE_REQUEST_LOGIN, next.getStringExtra("type"));
        // The new activity shows PnRequestLoginFragment on android_provider.html, with provider
        // and openid left in tempCache for that page.
        PnMainActivity p = Robolectric.buildActivity(PnMainActivity.class, next).setup().get();
        BaseFragment f = (BaseFragment) p.getSupportFragmentManager().getFragments().get(0);
        assertTrue(f instanceof PnRequestLoginFragment);
        assertEquals("file:///android_asset/pnsdk/ui/pages/android_provider.html",
                shadowOf(f.getPnWebview()).getLastLoadedUrl());
        assertEquals("atauth", PnApplication.tempCache.get("provider"));
        assertEquals("tok", PnApplication.tempCache.get("openid"));
    }
}
