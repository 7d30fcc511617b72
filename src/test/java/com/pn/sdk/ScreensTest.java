/*
 * Drives the screens of PnMainActivity under Robolectric by opening the activity with a "type"
 * extra, taking the topmost fragment and calling its "PnSDKNative" JsApi with JSON. The native
 * answer is read back as the last URL loaded into that fragment's WebView, so each call idles the
 * main looper first. A plain Activity stands in for the game: Api.navigate starts PnMainActivity
 * from it, and started() builds that queued intent. The tests cover the login page, navigate and
 * store-review pages, the quit dialog, the wait page, history, opening and closing pages, and the
 * homepage.
 */
package com.pn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.*;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wrappWebview.JsApi;
import com.tapdb.sdk.TapDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of every bundled page URL the tests compare against, e.g. P + "main.html" for the
     * login page.
     */
    static final String P = "file:///android_asset/pnsdk/ui/pages/";
    Activity game;

    @Before
    public void setUp() {
        // Static SDK state is reset before the game activity exists, so nothing from a previous
        // test's application leaks into this one.
        TestDevice.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * setup() runs create, start and resume; idling afterwards lets fragment transactions and page
     * loads posted during creation finish before a test looks at fragments or URLs.
     */
    static PnMainActivity open(Intent i) {
        PnMainActivity a = Robolectric.buildActivity(PnMainActivity.class, i).setup().get();
        idle();
        return a;
    }

    PnMainActivity open(String type) {
        Intent i = new Intent(game, PnMainActivity.class);
        // A null type leaves the extra absent rather than putting a null string, which the
        // quit-dialog test relies on.
        if (type != null) i.putExtra("type", type);
        return open(i);
    }

    PnMainActivity started() {
        // Pops the intent that code under test asked the game activity to start; if nothing was
        // started this is null and building fails.
        return open(shadowOf(game).getNextStartedActivity());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BaseFragment top(PnMainActivity a) {
        List<Fragment> f = a.getSupportFragmentManager().getFragments();
        // The fragment added last is taken as the page in front; the cast fails if that fragment
        // is not a BaseFragment.
        return (BaseFragment) f.get(f.size() - 1);
    }

    static String url(BaseFragment f) {
        // The shadow WebView remembers only the last loadUrl, so this is either the page itself or
        // the latest "javascript:" answer loaded into it.
        return shadowOf(f.getPnWebview()).getLastLoadedUrl();
    }

    /** Calls the bridge of f and returns what it loaded into the page. */
    static String call(BaseFragment f, String json) {
        ((JsApi) shadowOf(f.getPnWebview()).getJavascriptInterface("PnSDKNative")).Method(json);
        // Work the bridge posted to the main looper runs here, before the URL is read, so the
        // result reflects this call.
        idle();
        return url(f);
    }

    static String params(BaseFragment f) {
        // The answer carries promiseId "7" and the page's parameters, which the tests search with
        // contains() for single fields.
        return call(f, "{\"method\":\"params\",\"promiseId\":\"7\"}");
    }

    static boolean back(PnMainActivity a) {
        // Only ACTION_DOWN is sent; the result is whatever onKeyDown reports, asserted true where
        // the activity handled the key itself.
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static AlertDialog dialog() {
        // The latest dialog shown anywhere in the process, cast to the androidx AlertDialog the
        // SDK builds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginPageSignsInOnPassport() throws Exception {
        // A tapdb key in the config plus DataHelper's third-party init make sign-ins reach the
        // TapDB class, whose calls list the test reads.
        PnApplication.configJSONObject.put("tapdb", "k");
        DataHelper.initialThirdParty("c");
        // Builds a JWT-shaped "header.claims.signature" string whose middle part is base64url
        // without padding, so the SDK can read identifier "u1" from it.
        String claims = Base64.encodeToString("{\"identifier\":\"u1\"}".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        PnSP.put("jwt", "h." + claims + ".s");
        // A type the activity does not know still opens PnLoginFragment on main.html.
        PnMainActivity a = open("unknown");
        BaseFragment f = top(a);
        assertTrue(f instanceof PnLoginFragment);
        assertEquals(P + "main.html", url(f));
        // The first passport broadcast comes while privateSigned is absent from tempCache, so the
        // user must not be reported yet.
        a.sendBroadcast(new Intent("PnSDKPassportNotification"));
        idle();
        assertFalse(TapDB.calls.contains("setUser u1"));
        PnApplication.tempCache.put("privateSigned", "true");
        // With both the stored jwt and privateSigned "true", the same broadcast reports "setUser
        // u1".
        a.sendBroadcast(new Intent("PnSDKPassportNotification"));
        idle();
        assertTrue(TapDB.calls.toString(), TapDB.calls.contains("setUser u1"));
    }

    @Test
    public void typedPages() {
        for (String type : new String[]{"userCenter", "bugReport"}) {
            // Arguments map to fields of the page's params answer: "s2" becomes srvid, "nick"
            // nickname, "1.2" version and "x2" extra.
            Api.getInstance().navigate(game, type, "s2", "nick", "1.2", "x2");
            BaseFragment f = top(started());
            assertTrue(f instanceof PnNavigateFragment);
            assertEquals(P + "navigate.html", url(f));
            String p = params(f);
            for (String s : new String[]{"\"type\":\"" + type + "\"", "\"srvid\":\"s2\"", "\"nickname\":\"nick\"", "\"version\":\"1.2\"", "\"extra\":\"x2\""})
                assertTrue(p, p.contains(s));
        }

        PnMainActivity a = open("storereview");
        BaseFragment f = top(a);
        assertTrue(f instanceof PnStorereviewFragment);
        assertEquals(P + "storereview.html", url(f));
        // The storereview bridge method opens the store page of the running package, here the test
        // application com.pn.sdk.
        call(f, "{\"method\":\"storereview\"}");
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pn.sdk", store.getDataString());
    }

    @Test
    public void backOnLoginAsksToQuitInTranslatedTexts() {
        PnMainActivity a = open((String) null);
        // The "json" value is a JSON object encoded as a string, escaped once for JSON and once
        // for Java; its keys become the dialog's message, negative and positive button texts.
        call(top(a), "{\"method\":\"tranlates\",\"json\":\"{\\\"QUIT_CONFIRM_CONTENT\\\":\\\"Beenden?\\\",\\\"CANCEL\\\":\\\"Nein\\\",\\\"OK\\\":\\\"Ja\\\"}\"}");
        assertTrue(back(a));
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("Beenden?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Nein", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Ja", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Showing the dialog alone must not finish the activity; only the positive button does.
        assertFalse(a.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // The positive button also kills the process, which ShadowProcess records instead of
        // doing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void waitPage() {
        PnMainActivity a = open("userCenter");
        BaseFragment nav = top(a);
        // A wait call with a message and a positive seconds value puts a PnWaitFragment above the
        // navigate page.
        call(nav, "{\"method\":\"wait\",\"msg\":\"hold on\",\"seconds\":5}");
        BaseFragment w = top(a);
        assertTrue(w instanceof PnWaitFragment);
        assertEquals(P + "wait.html", url(w));
        assertTrue(params(w).contains("\"msg\":\"hold on\""));
        // Back while the wait page is in front shows a dialog and keeps the activity open.
        assertTrue(back(a));
        assertTrue(dialog().isShowing());
        assertFalse(a.isFinishing());
        // The same method with an empty message and zero seconds removes the wait page and leaves
        // the navigate page in front.
        call(nav, "{\"method\":\"wait\",\"msg\":\"\",\"seconds\":0}");
        assertFalse(a.getSupportFragmentManager().getFragments().contains(w));
        assertSame(nav, top(a));
        assertFalse(a.isFinishing());
        // With no wait page and no history, back now finishes the activity.
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void openAndClose() {
        PnMainActivity a = open("userCenter");
        BaseFragment nav = top(a);
        // Target 301 loads the URL into the calling fragment's own WebView.
        call(nav, "{\"method\":\"open\",\"url\":\"" + P + "init.html\",\"target\":\"301\"}");
        assertEquals(P + "init.html", url(nav));
        // The shadow WebView keeps no history of its own, so entries are pushed by hand to give
        // back an earlier page to return to.
        shadowOf(nav.getPnWebview()).pushEntryToHistory(P + "navigate.html");
        shadowOf(nav.getPnWebview()).pushEntryToHistory(P + "init.html");
        assertTrue(back(a));
        assertEquals(P + "navigate.html", nav.getPnWebview().getUrl());
        assertFalse(a.isFinishing());
        // Target 303 hands the URL to another app through an ACTION_VIEW intent.
        call(nav, "{\"method\":\"open\",\"url\":\"https://example.com/\",\"target\":\"303\"}");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
        // Target 302 opens the URL in a new PnWebviewFragment on top.
        call(nav, "{\"method\":\"open\",\"url\":\"" + P + "wait.html\",\"target\":\"302\"}");
        BaseFragment web = top(a);
        assertEquals(PnWebviewFragment.class, web.getClass());
        assertEquals(P + "wait.html", url(web));
        call(web, "{\"method\":\"open\",\"url\":\"" + P + "init.html\",\"target\":\"302\"}");
        BaseFragment web2 = top(a);
        // Closing web removes only that fragment; web2, opened from it, stays.
        call(web, "{\"method\":\"close\"}");
        assertFalse(a.getSupportFragmentManager().getFragments().contains(web));
        assertTrue(a.getSupportFragmentManager().getFragments().contains(web2));
        // Closing a page above the first one leaves the activity open; closing the first page,
        // nav, finishes it.
        call(web2, "{\"method\":\"close\"}");
        assertFalse(a.isFinishing());
        call(nav, "{\"method\":\"close\"}");
        assertTrue(a.isFinishing());
    }

    @Test
    public void hideCloseAndHomepage() {
        PnMainActivity a = open("bugReport");
        BaseFragment nav = top(a);
        // With the close hidden, back shows a dialog instead of finishing the activity.
        call(nav, "{\"method\":\"hideClose\",\"hidden\":true}");
        assertTrue(nav.isHiddenClose());
        assertTrue(back(a));
        assertTrue(dialog().isShowing());
        assertFalse(a.isFinishing());
        // homepage brings the login page on main.html to the front and hides the navigate page.
        call(nav, "{\"method\":\"homepage\"}");
        BaseFragment f = top(a);
        assertTrue(f instanceof PnLoginFragment);
        assertTrue(f.isVisible());
        assertFalse(nav.isVisible());
        assertEquals(P + "main.html", url(f));
    }
}
