/*
 * Robolectric tests of the payment flow. Api.payment opens PnMainActivity on its payment page,
 * whose bridge serves product lookup, pay, pending transactions, finishing and notify.
 * BillingClient's static products, purchases and purchaseFlowResponse supply the store's answers.
 * Setup stores translations for the cancel and not-signed messages, so the toasts can be compared
 * as plain strings. open() marks the user signed in before calling payment; without that mark,
 * paymentNotSignedOpensNothing shows that no page opens. Results come back either as a
 * resolvePromise URL in the page, or as a PnSDKPaymentNotification broadcast whose empty fields
 * mean failure.
 */
package com.pn.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.tapdb.sdk.TapDB;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Application app;
    private Activity game;
    private PnMainActivity act;
    private BaseFragment page;
    private JsApi js;

    @Before
    public void setUp() throws Exception {
        TestDevice.start();
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // "cancel {0}" and "sign in" are the texts that the toast assertions below compare
        // against.
        PnSP.put("translateContent", "{\"MSG_PAY_CANCEL\":\"cancel {0}\",\"ERROR_NOT_LOGIN\":\"sign in\"}");
        // The store's catalogue holds one product, "gem", priced in USD.
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gem\",\"price_currency_code\":\"USD\"}"));
    }

    private void open() {
        // The signed mark goes into tempCache, which payment checks before opening anything.
        PnApplication.tempCache.put("privateSigned", "true");
        Api.getInstance().payment(game, "gem", "s1", "n1", "x1");
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), i.getComponent().getClassName());
        // Builds the activity from the intent payment started, so the page receives the payment
        // arguments.
        act = Robolectric.buildActivity(PnMainActivity.class, i).setup().get();
        page = (BaseFragment) act.getSupportFragmentManager().getFragments().get(0);
        js = (JsApi) shadowOf(page.getPnWebview()).getJavascriptInterface("PnSDKNative");
    }

    private String url() {
        return shadowOf((WebView) page.getPnWebview()).getLastLoadedUrl();
    }

    private JSONObject call(String json) throws Exception {
        js.Method(json);
        idle();
        String u = url();
        // The URL is passed as the failure message, so a wrong answer shows what was loaded
        // instead.
        assertTrue(u, u.startsWith("javascript:PnSDK.resolvePromise("));
        // Takes the text between the first "(" and the final character as the answer JSON.
        return new JSONObject(u.substring(u.indexOf('(') + 1, u.length() - 1));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Searches backwards, so the newest matching broadcast wins; returns null when there is
        // none.
        for (int k = all.size() - 1; k >= 0; k--) {
            if (action.equals(all.get(k).getAction())) return all.get(k);
        }
        return null;
    }

    /**
     * Failure means a payment broadcast whose productid, transactionid and orderid are all "".
     */
    private void assertFailure() {
        Intent f = sent("PnSDKPaymentNotification");
        assertNotNull(f);
        for (String k : new String[]{"productid", "transactionid", "orderid"}) {
            assertEquals("", f.getStringExtra(k));
        }
    }

    @Test
    public void paymentOpensDeliveryWithItsValues() throws Exception {
        open();
        assertTrue(page instanceof PnPaymentFragment);
        // The page is delivery.html, and params echoes payment's product, server, nonce and extra.
        assertTrue(url().endsWith("pnsdk/ui/pages/delivery.html"));
        JSONObject p = call("{\"method\":\"params\",\"promiseId\":\"1\"}").getJSONObject("result");
        assertEquals("gem", p.getString("product"));
        assertEquals("s1", p.getString("srvid"));
        assertEquals("n1", p.getString("nonce"));
        assertEquals("x1", p.getString("extra"));
    }

    @Test
    public void paymentNotSignedOpensNothing() {
        Api.getInstance().payment(game, "gem", "s1", "n1", "x1");
        assertNull(shadowOf(game).getNextStartedActivity());
        // The not-signed toast uses the ERROR_NOT_LOGIN translation, and a failure broadcast is
        // also sent.
        assertEquals("sign in", ShadowToast.getTextOfLatestToast());
        assertFailure();
    }

    @Test
    public void getProduct() throws Exception {
        open();
        JSONObject r = call("{\"method\":\"getProduct\",\"promiseId\":\"2\",\"productid\":\"gem\"}");
        assertEquals("2", r.getString("promiseId"));
        assertEquals("gem", r.getJSONObject("result").getString("productid"));
        assertEquals("USD", r.getJSONObject("result").getString("currency"));
        r = call("{\"method\":\"getProduct\",\"promiseId\":\"3\",\"productid\":\"nope\"}");
        assertEquals("3", r.getString("promiseId"));
        // An unknown product still answers with its promiseId, but with a null result.
        assertTrue(r.isNull("result"));
    }

    @Test
    public void payCancelledClosesWithFailure() throws Exception {
        open();
        // The store answers the purchase flow with USER_CANCELED.
        BillingClient.purchaseFlowResponse = BillingClient.BillingResponseCode.USER_CANCELED;
        js.Method("{\"method\":\"wait\",\"msg\":\"\",\"seconds\":30}");
        idle();
        js.Method("{\"method\":\"pay\",\"promiseId\":\"4\",\"productid\":\"gem\"}");
        // pay does not close the page synchronously; the page finishes only after the looper runs,
        // following the "cancel 1" toast.
        assertFalse(act.isFinishing());
        idle();
        assertEquals("cancel 1", ShadowToast.getTextOfLatestToast());
        assertFailure();
        assertTrue(act.isFinishing());
    }

    @Test
    public void payWeixin() throws Exception {
        open();
        js.Method("{\"method\":\"pay\",\"promiseId\":\"5\",\"productid\":\"gem\",\"data\":\"{\\\"provider\\\":\\\"weixin\\\"}\"}");
        idle();
        // A weixin pay without an order closes the page and shows no toast.
        assertTrue(act.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        PnApplication.configJSONObject.put("wx_appid", "wx1");
        // After registration with an app id, a weixin pay with an order shows the not-installed
        // toast.
        WechatHelper.regToWx(app);
        js.Method("{\"method\":\"pay\",\"promiseId\":\"6\",\"productid\":\"gem\",\"data\":"
                + "\"{\\\"provider\\\":\\\"weixin\\\",\\\"orderid\\\":\\\"o9\\\",\\\"info\\\":\\\"{}\\\"}\"}");
        idle();
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingTransactionThenFinish() throws Exception {
        // A pending purchase left in the store, whose receipt wraps its data and signature.
        BillingClient.purchases.add(new Purchase("{\"productId\":\"gem\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}", "sig"));
        PnApplication.configJSONObject.put("tapdb", "k");
        DataHelper.initialThirdParty("c");
        open();
        JSONObject r = call("{\"method\":\"getPendingTransaction\",\"promiseId\":\"7\"}");
        assertEquals("7", r.getString("promiseId"));
        JSONObject p = r.getJSONObject("result");
        assertEquals("gem", p.getString("productid"));
        assertEquals("o1", p.getString("transactionid"));
        assertEquals("t1", p.getString("purchasetoken"));
        JSONObject receipt = new JSONObject(p.getString("receipt"));
        assertEquals("sig", receipt.getString("INAPP_DATA_SIGNATURE"));
        assertTrue(receipt.getString("INAPP_PURCHASE_DATA").contains("\"t1\""));
        // finishTransaction consumes the purchase, leaving the store empty, and reports price 2 to
        // TapDB as 200.
        js.Method("{\"method\":\"finishTransaction\",\"productid\":\"gem\",\"purchasetoken\":\"t1\","
                + "\"transactionid\":\"o1\",\"price\":\"2\",\"currency\":\"USD\"}");
        idle();
        assertTrue(BillingClient.purchases.isEmpty());
        assertTrue(TapDB.calls.toString(), TapDB.calls.contains("onCharge o1 gem 200 USD google"));
    }

    @Test
    public void rePurchases() throws Exception {
        // With no pending purchases, no payment request is broadcast. With one, the broadcast
        // carries its productid and exchange true.
        Api.onRePurchases(game);
        idle();
        assertNull(sent("PnSDKRequestPaymentNotification"));
        BillingClient.purchases.add(new Purchase("{\"productId\":\"gem\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}", "sig"));
        Api.onRePurchases(game);
        idle();
        Intent i = sent("PnSDKRequestPaymentNotification");
        assertNotNull(i);
        assertEquals("gem", i.getStringExtra("productid"));
        assertTrue(i.getBooleanExtra("exchange", false));
    }

    @Test
    public void notifyPayment() throws Exception {
        open();
        // The data fields are copied into the broadcast's extras; a notify without data sends a
        // failure broadcast.
        js.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\",\"data\":"
                + "\"{\\\"productid\\\":\\\"gem\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"o1\\\",\\\"transactionid\\\":\\\"t1\\\"}\"}");
        Intent i = sent("PnSDKPaymentNotification");
        assertEquals("gem", i.getStringExtra("productid"));
        assertEquals("n1", i.getStringExtra("nonce"));
        assertEquals("o1", i.getStringExtra("orderid"));
        assertEquals("t1", i.getStringExtra("transactionid"));
        js.Method("{\"method\":\"notify\",\"notice\":\"PnSDKPaymentNotification\"}");
        assertFailure();
    }

    @Test
    public void payAlipayUnpaid() throws Exception {
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        js.Method("{\"method\":\"pay\",\"promiseId\":\"8\",\"productid\":\"gem\",\"data\":"
                + "\"{\\\"provider\\\":\\\"alipay\\\",\\\"orderid\\\":\\\"o2\\\",\\\"info\\\":\\\"a=b\\\"}\"}");
        assertTrue(act.isFinishing());
        // Polls up to 200 times at 50 ms, about 10 s, idling each time, because the toast does not
        // appear as soon as Method returns.
        for (int k = 0; k < 200 && ShadowToast.getTextOfLatestToast() == null; k++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("支付宝支付未成功", ShadowToast.getTextOfLatestToast());
    }
}
