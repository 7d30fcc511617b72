/*
 * Bridges JavaScript running in the SDK's WebView pages to native Android features: login,
 * key-value storage, page navigation, toasts, clipboard, broadcasts to the game and in-app payment
 * through the billing library, Alipay or WechatHelper. Page scripts send one JSON string to
 * Method, which dispatches on its "method" field and, for requests carrying a "promiseId", answers
 * later by evaluating PnSDK.resolvePromise in the same WebView through callJs or callJsForStr.
 * Billing replies arrive asynchronously through the listener built in getBillingUpdatesListener
 * and are matched to the request only through the shared mPromiseId field, so a newer billing
 * request overwrites the promise an older one is still waiting on. Screen changes are packaged as
 * Runnables and handed to JsUtils.executeMain, and fragments are shown or removed through the
 * SingleFragmentManager taken from the hosting fragment.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.PnSDK;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.firebase.FirebaseHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApi {

    public static final String HTML_BASE_PATH = "file:///android_asset/pnsdk/ui/pages/";

    /**
     * Promise of the billing request in flight; set by getPendingTransaction, getProduct and the
     * store branch of pay, and read by the billing listener, which has no other way to know which
     * JS call it is answering.
     */
    private String mPromiseId;//当前事件

    private Activity mActivity;

    private BaseFragment mBaseFragment;

    private WebView mWebView;

    private SingleFragmentManager singleFragmentManager;

    private static final String TAG = "PnSDK JsApi";
    public static final String PNSDK_NATIVE = "PnSDKNative";

    /**
     * These names must stay final with literal initializers: that makes them compile-time
     * constants, which Java requires for the case labels of the string switch in Method.
     */
    private final String API_LOGIN = "login";//登陆
    private final String API_LOGOUT = "logout";//登出
    private final String API_INIT = "init";//初始化
    private final String API_CLOSE = "close";//关闭当前页面
    private final String API_EXIT = "exit";//退出客户端
    private final String API_TOAST = "toast";//语言包键值toast
    private final String API_OPEN = "open";//打开页面
    private final String API_STORE_REVIEW = "storereview";//打开商店评论
    private final String API_HOMEPAGE = "homepage";//打开主页
    private final String API_PARAMS = "params";//获取所有的基本参数
    private final String API_SP_SAVE = "save";//存储到SP
    private final String API_SP_GET = "get";//获取SP数据
    private final String API_EVENT = "event";//事件统计
    private final String API_FCM = "fcm";//消息通知
    private final String API_NOTIFY = "notify";//广播通知
    private final String API_WAIT = "wait";//等待提示
    private final String API_GET_PENDING_TRANSACTION = "getPendingTransaction";//获取订单
    private final String API_GET_PRODUCT = "getProduct";//获取商品
    private final String API_PAY = "pay";//支付
    private final String API_FINISH_TRANSACTION = "finishTransaction";//完成订单
    private final String API_ANDROID_TOAST = "androidToast";//Android提示
    private final String API_HIDE_CLOSE = "hideClose";//隐藏关闭按钮：父页面
    private final String API_TRANLATES = "tranlates";//多语言翻译本地存储
    private final String API_CLIPBOARD = "clipboard";//剪切板读写
    private final String API_LOG = "log";//日志输出

    /**
     * Created only by the constructor whose intoGame argument is true; while it is null the
     * billing APIs return without answering their promise.
     */
    private BillingManager mBillingManager;
    private boolean billingClientState = false;

    private BlockingQueue<BaseFragment> baseFragmentsQueue;

    // 销毁WebView
    private Runnable destroyWebView = new Runnable() {
        @Override
        public void run() {
            if (mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.freeMemory();
                mWebView.pauseTimers();
                mWebView.destroy();
            }
        }
    };


    /**
     * Used where only a WebView is available; mActivity and mBaseFragment stay null, so requests
     * needing them (login, pending transactions, close of the current fragment) depend on the
     * activity-based constructors instead.
     */
    public JsApi(WebView webView, SingleFragmentManager singleFragmentManager) {
        this.mWebView = webView;
        this.singleFragmentManager = singleFragmentManager;
    }

    /**
     * 构造支付所需的参数
     * @param activity
     * @param baseFragment
     * @param intoGame 是否进入游戏
     */
    public JsApi(Activity activity,BaseFragment baseFragment,boolean intoGame) {
        // Delegates first so mActivity is assigned before the BillingManager below is built with
        // it.
        this(activity,baseFragment);
        // 进入游戏标识的话, 这里就要初始化支付接口
        if(intoGame){
            mBillingManager =  new BillingManager(mActivity, getBillingUpdatesListener());
        }
    }

    /**
     * Takes the WebView and fragment manager from the fragment, so the fragment must already have
     * created its WebView when this bridge is constructed.
     */
    public JsApi(Activity activity,BaseFragment baseFragment) {
        this.mActivity = activity;
        this.mBaseFragment = baseFragment;
        this.mWebView = mBaseFragment.getPnWebview();
        this.singleFragmentManager = mBaseFragment.getSingleFragmentManager();
    }

    @JavascriptInterface
    public void Method(String info) {
        PnLog.v(TAG,"this toSting:"+this.toString());
        PnLog.d(TAG, "Method: "+info);
        // Stays null when the text is not valid JSON, and methodName stays empty when "method" is
        // missing; both cases return below with no reply, so malformed requests are dropped
        // silently.
        JSONObject jsonObject = null;
        String methodName = "";
        String promiseId = "";

        try {
            jsonObject = new JSONObject(info);

            methodName = jsonObject.getString("method");
            // promiseId is optional; fire-and-forget requests omit it and replies then go out with
            // an empty promiseId.
            if (jsonObject.has("promiseId")){
                promiseId = jsonObject.getString("promiseId");
            }else{
                promiseId = "";
            }

            PnLog.d(TAG, "promiseId: "+promiseId+"    methodName: "+methodName);

        } catch (JSONException e) {
            PnLog.e(e.toString());
            e.printStackTrace();
        }

        if (jsonObject == null)
            return;

        if (methodName.isEmpty())
            return;

        PnLog.d(TAG, "API: " + methodName);

        // Each case reads only the fields it needs; a missing required field throws JSONException,
        // which the case catches and logs, usually without answering the promise.
        switch (methodName) {
            case API_LOGIN:
                PnLog.v(TAG, "API_LOGIN");
                // A missing provider leaves the empty string, which is still passed to signIn.
                String provider = "";
                try {
                    provider = jsonObject.getString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 添加登陆SignActivity
                PnUtils.addSignActivity(mActivity);
                // Copies into final locals because the anonymous listener below can only capture
                // effectively final values.
                final String finalProvider = provider;
                final String finalPromiseId = promiseId;
                Api.getInstance().signIn(mActivity, provider, new ILoginListener() {
                    @Override
                    public void onLoginResult(boolean state,String openid,String error) {
                        //登录成功
                        if (state) {
                            PnLog.v(TAG, "登录成功！");
                            //将登陆方式放入sp
                            PnSP.put("loginType", finalProvider);

                            JSONObject json=new JSONObject();
                            try {
                                json.put("openid",openid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //微信或atauth登陆授权成功后请求登录,其他方式回调JS
                            if (TextUtils.equals(finalProvider, "wechat")
                                || TextUtils.equals(finalProvider, "atauth")) {
                                PnLog.d(TAG, "登录方式：" + finalProvider + "授权成功");
                                PnUtils.finshSignActivity();

                                Api.getInstance().requestLogin(mActivity,finalProvider,openid);
                            } else {
                                callJs(finalPromiseId, json, "");
                            }
                            PnLog.v(TAG, "登录成功！end");
                        } else {
                            PnLog.v(TAG, "登录失败！");
                            //微信登录授权失败回调JS事件
                            if (TextUtils.equals(finalProvider, "wechat")
                                    || TextUtils.equals(finalProvider, "atauth")) {
                                PnLog.d(TAG, "登录方式：" + finalProvider + "授权失败");
                                // Both failure branches send the same reply: result and error are
                                // null, so the resolved object carries only promiseId.
                                callJsForStr(finalPromiseId, null, null);
                            } else {
                                callJsForStr(finalPromiseId, null, null);
                            }
                            PnLog.v(TAG, "登录失败！end");
                        }

                        //Tips
                        if(!TextUtils.isEmpty(error)){
                            PnMessage.showMessage(error);
                        }
                    }
                });
                break;
            case API_LOGOUT:
                //退出
                PnLog.v(TAG, "API_LOGOUT");
                PnSDK.signOut(mActivity);
                break;
            case API_INIT:
                //启动
                PnLog.v(TAG, "API_INIT");
                PnSDK.startWithAppID(mActivity, "appid", "appkey", "channel", "langid");
                break;
            case API_CLOSE:
                //关闭当前页
                PnLog.v(TAG, "API_CLOSE");
                close();
                break;
            case API_EXIT:
                //退出
                PnLog.v(TAG, "API_EXIT");
                PnUtils.exit(mActivity);
                break;
            case API_HOMEPAGE:
                //打开主页
                PnLog.v(TAG, "API_HOMEPAGE");
                // The homepage is opened by showing PnLoginFragment with replace set, built in
                // HomepageThread.
                JsUtils.executeMain(new HomepageThread());
                break;
            case API_TOAST:
                PnLog.v(TAG, "API_TOAST");
                try {
                    String msg = jsonObject.getString("msg");
                    PnLog.d(TAG, "API_TOAST, msg: " + msg);
                    // msg is treated as a translation key and resolved by showMessageTranslate;
                    // empty text and a literal "{}" are skipped.
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        PnLog.d(TAG, "API_TOAST,showMessageTranslate msg: " + msg);
                        PnMessage.showMessageTranslate(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_ANDROID_TOAST:
                // Android的语言
                PnLog.v(TAG, "API_ANDROID_TOAST");
                try {
                    String msg = jsonObject.getString("msg");
                    PnLog.d(TAG, "API_ANDROID_TOAST, msg: " + msg);
                    // Unlike API_TOAST, the text is shown as is with no translation lookup.
                    if (!TextUtils.isEmpty(msg) && !TextUtils.equals(msg, "{}")) {
                        PnMessage.showMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_STORE_REVIEW:
                PnLog.v(TAG, "API_STORE_REVIEW");
                StoreReviewHelper.openStoreReview(mActivity);//打开商店评论
                break;
            case API_PARAMS:
                //返回参数
                PnLog.v(TAG, "API_PARAMS");
                // Answers with the device, app and SDK parameters assembled by params(), including
                // any entries saved in the temporary cache.
                JSONObject params = params();
                //通过promiseID返回
                callJs(promiseId, params, "");
                break;
            case API_SP_SAVE:
                PnLog.v(TAG, "API_SP_SAVE");
                try {

                    String key = jsonObject.getString("key");
                    Object value = jsonObject.get("value");
                    // persistence is required here: without it get throws and nothing is stored.
                    boolean persistence = (boolean) jsonObject.get("persistence");

                    PnLog.d(TAG, "API_SP_SAVE key: " + key + " value：" + value);
                    // Non-persistent values go to the in-memory tempCache as strings and vanish
                    // with the process; persistent ones go to PnSP with their JSON type kept.
                    // Example: {"key":"k","value":5,"persistence":false} stores "5" in tempCache.
                    if (!persistence && value != null) {
                        PnApplication.tempCache.put(key, value.toString());
                    } else {
                        PnSP.put(key, value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_SP_GET:
                PnLog.v(TAG, "API_SP_GET");
                try {
                    String key = jsonObject.getString("key");

                    Object defaultValueO = null;

                    // defaultvalue is optional; its string form is used as the fallback only when
                    // the key is absent from the chosen store.
                    if (jsonObject.has("defaultvalue")) {
                        defaultValueO = jsonObject.get("defaultvalue");
                    }

                    String defaultValue = defaultValueO == null ? "" : defaultValueO.toString();
                    String value = "";

                    boolean persistence = false;
                    //如果没有这个key,从临时缓存取值
                    if (jsonObject.has("persistence")) {
                        persistence = (boolean) jsonObject.get("persistence");
                    }

                    if (!persistence) {
                        // A key missing from tempCache with no defaultvalue leaves value null, so
                        // the JS side receives no stored value.
                        value = PnApplication.tempCache.get(key);
                        if (value == null && defaultValueO != null) {
                            value = defaultValue;
                        }
                    } else {
                        // The cast assumes the persisted value is a String; the default passed in
                        // is always the string form of defaultvalue.
                        value = (String) PnSP.get(key, defaultValue);
                    }

                    PnLog.d(TAG, "API_SP_GET key: " + key + " defaultValue：" + defaultValue + " value：" + value);
                    callJsForStr(promiseId, value, "");
                } catch (JSONException e) {
                    // Only this case answers the promise with an error when the request fields
                    // cannot be read.
                    callJs(promiseId, null, "获取参数异常");
                    e.printStackTrace();
                }
                break;
            case API_OPEN:
                PnLog.v(TAG, "API_OPEN");
                try {
                    String url = jsonObject.getString("url");
                    String target = jsonObject.getString("target");
                    // target selects how the URL opens; see open() for the three recognised codes.
                    open(url, target);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_NOTIFY:
                // 游戏的事件监听
                PnLog.v(TAG, "API_NOTIFY");
                try {
                    String notice = "";
                    if (jsonObject.has("notice")) {
                        notice = jsonObject.getString("notice");
                    }

                    // Each recognised notice becomes a broadcast with the same action name, for
                    // receivers in the game or host app.
                    if (TextUtils.equals(notice, "PnSDKPassportNotification")) {
                        PnLog.d(TAG, "sendBroadcast: PnSDKPassportNotification");
                        Intent passportIntent = new Intent("PnSDKPassportNotification");
                        PnApplication.mPnApplication.sendBroadcast(passportIntent);
                    }

                    if (TextUtils.equals(notice, "PnSDKRequestPaymentNotification")) {
                        PnLog.d(TAG, "sendBroadcast: PnSDKRequestPaymentNotification");
                        String productid = "";

                        if (jsonObject.has("data")) {
                            // For the payment request notice, data is the product id itself and is
                            // forwarded as the productid extra.
                            productid = jsonObject.getString("data");
                        }

                        Intent paymentIntent = new Intent("PnSDKRequestPaymentNotification");
                        paymentIntent.putExtra("productid", productid);
                        PnApplication.mPnApplication.sendBroadcast(paymentIntent);
                    }

                    if (TextUtils.equals(notice, "PnSDKPaymentNotification")) {

                        PnLog.d(TAG, "sendBroadcast: PnSDKPaymentNotification");
                        String data = "";
                        if (jsonObject.has("data")) {
                            data = jsonObject.getString("data");
                        }
                        // An empty payload is reported as a failed payment through the same action
                        // with empty extras, so receivers tell failure from success by the empty
                        // transactionid.
                        if (TextUtils.isEmpty(data)) {
                            PnLog.e(TAG, "充值失败，发送广播！");
                            billingFailed();
                            return;
                        }

                        Intent intent = new Intent("PnSDKPaymentNotification");
                        PnLog.d(TAG, "充值成功，发送广播！");
                        // Here data must be a JSON object string; only the four listed fields are
                        // copied into extras, and invalid JSON lands in the catch below with no
                        // broadcast sent.
                        final JSONObject dataJSON = new JSONObject(data);
                        if (dataJSON.has("productid"))
                            intent.putExtra("productid", dataJSON.getString("productid"));
                        if (dataJSON.has("nonce"))
                            intent.putExtra("nonce", dataJSON.getString("nonce"));
                        if (dataJSON.has("orderid"))
                            intent.putExtra("orderid", dataJSON.getString("orderid"));
                        if (dataJSON.has("transactionid"))
                            intent.putExtra("transactionid", dataJSON.getString("transactionid"));
                        PnApplication.mPnApplication.sendBroadcast(intent);
                        // Returns straight out of Method; nothing follows the switch, so this has
                        // the same effect as break.
                        return;
                    }
                    PnLog.d(TAG + "notify: " + notice + " data: ");
                } catch (JSONException e) {
                    PnLog.e(TAG + "API_NOTIFY Has Excetion!");
                    e.printStackTrace();
                }
                break;
            case API_FCM:
                PnLog.d(TAG, "API_FCM");
                FirebaseHelper.goNotifactionSetting();
                break;
            case API_EVENT:
                PnLog.d(TAG, "API_EVENT");
                try {
                    String event = jsonObject.getString("event");
                    // The event name is passed on to DataHelper.evtTrack with the third argument
                    // fixed to true.
                    DataHelper.evtTrack(mActivity, event, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_WAIT:
                PnLog.d(TAG, "API_WAIT");
                // seconds为0时关闭等待层，否则打开
                try {
                    String msg = jsonObject.getString("msg");
                    // Both msg and seconds are required; a missing one is caught below and the
                    // wait layer is left as it was.
                    int seconds = jsonObject.getInt("seconds");
                    PnLog.d(TAG + "API_WAIT--msg:" + msg + " seconds:" + seconds);

                    // Example: {"msg":"","seconds":0} removes the wait fragment, while
                    // {"msg":"Loading","seconds":10} shows wait.html with those values in its
                    // bundle.
                    if (seconds == 0) {
                        PnLog.d(TAG + "API_WAIT--关闭wait:" + msg + " seconds:" + seconds);
                        closeWait();
                    } else {
                        PnLog.d(TAG + "API_WAIT--打开wait:" + msg + " seconds:" + seconds);
                        JsUtils.executeMain(new WaitThread(msg, seconds));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case API_GET_PENDING_TRANSACTION:
                // 获取订单(未完成的订单)
                PnLog.d(TAG, "API_GET_PENDING_TRANSACTION");
                // The answer comes later through the billing listener's onPurchaseUpdate, not from
                // this call.
                getPendingTransaction(promiseId);
                break;
            case API_GET_PRODUCT:
                PnLog.d(TAG, "API_GET_PRODUCT");
                try {
                    String productId = jsonObject.getString("productid");
                    getProduct(promiseId, productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_PAY:
                // 支付事件
                PnLog.d(TAG, "API_PAY");
                try {
                    String id = "";
                    if (jsonObject.has("productid")) {
                        id = jsonObject.getString("productid");
                    }

                    String data = "";
                    if (jsonObject.has("data")) {
                        data = jsonObject.getString("data");
                    }

                    PnLog.d(TAG, "API_PAY-productid: " + id);
                    PnLog.d(TAG, "API_PAY-data: " + data);
                    // productid and data are both optional and default to empty strings; data
                    // carries provider, order id, order info, price and mode for the wallet
                    // providers.
                    pay(mActivity, promiseId, id, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_FINISH_TRANSACTION:
                PnLog.d(TAG, "API_FINISH_TRANSACTION");
                // 成功购买 -> 确认购买
                try {
                    // Missing fields are logged and replaced by empty strings, but the consume and
                    // the success report still run with them.
                    String productid = "";
                    if (jsonObject.has("productid")) {
                        productid = jsonObject.getString("productid");
                    }

                    String purchaseToken = "";
                    if (jsonObject.has("purchasetoken")) {
                        purchaseToken = jsonObject.getString("purchasetoken");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少purchasetoken！");
                    }

                    String transactionid = "";
                    if (jsonObject.has("transactionid")) {
                        transactionid = jsonObject.getString("transactionid");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少transactionid！");
                    }

                    String price = "";
                    if (jsonObject.has("price")) {
                        price = jsonObject.getString("price");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少price！");
                    }

                    String currency = "";
                    if (jsonObject.has("currency")) {
                        currency = jsonObject.getString("currency");
                    } else {
                        PnLog.e(TAG, "API_FINISH_TRANSACTION  缺少currency！");
                    }
                    // Consumes the purchase so the product can be bought again; the outcome is
                    // only logged, in onConsumeFinished.
                    finishTransaction(purchaseToken, transactionid, price, currency);
                    // 统计支付成功
                    DataHelper.paymentSuccess(mActivity, productid, Float.parseFloat(price), transactionid, currency, "google");
                } catch (JSONException e) {
                    PnLog.e(TAG, "API_FINISH_TRANSACTION Has Exception!");
                    e.printStackTrace();
                }
                break;
            case API_HIDE_CLOSE:
                PnLog.d(TAG, "API_HIDE_CLOSE");

                try {
                    // hidden is required; a missing field leaves the close button as it was.
                    boolean isHidden = jsonObject.getBoolean("hidden");
                    PnLog.d(TAG, "API_HIDE_CLOSE: " + isHidden);
                    if (mBaseFragment != null)
                        mBaseFragment.setHiddenClose(isHidden);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_TRANLATES:
                // 获取多语言数据
                PnLog.d(TAG, "API_TRANLATES");
                // Declared outside the try so a missing "json" field still stores the empty
                // string, replacing any earlier translations.
                String json = "";
                try {
                    if (jsonObject.has("json")) {
                        json = jsonObject.getString("json");
                    }
                    PnLog.d(TAG, "traslate: " + json);
                    //存储本地
                    PnSP.put("translateContent", json);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case API_CLIPBOARD:
                PnLog.d(TAG, "API_CLIPBOARD");
                try {
                    String data = "";
                    if (jsonObject.has("data")) {
                        PnLog.d(TAG, "has data");
                        data = jsonObject.getString("data");
                    }
                    PnLog.d(TAG, "clipboard data: " + data);
                    // A missing or empty data field means read: the clipboard text is returned to
                    // JS; any non-empty data is written to the clipboard instead.
                    if (TextUtils.isEmpty(data)) {
                        PnLog.d(TAG, "空值，取剪贴板");
                        // 取剪贴板
                        final String clipboardPromiseId = promiseId;
                        ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
                            @Override
                            public void invoke(String data) {
                                PnLog.d(TAG, "clipboardData: " + data);
                                // Reading exactly "pnsdk.log" from the clipboard switches on
                                // PnLog.isOutLog before the text is returned.
                                if (!TextUtils.isEmpty(data) && TextUtils.equals(data, "pnsdk.log")) {
                                    PnLog.isOutLog = true;
                                }
                                callJsForStr(clipboardPromiseId, data, "");
                            }
                        });
                    } else {
                        PnLog.d(TAG, "有值，写剪贴板");
                        ClipboardUtil.setClipboardText(mActivity, data);
                        // A write is acknowledged with an empty result so the JS promise still
                        // settles.
                        callJsForStr(promiseId, null, "");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_LOG:

                // Declared outside the try so whatever fields were read are still logged if the
                // other one fails.
                String msg = "";
                String logs = "";
                PnLog.d(TAG, "API_LOG");
                try {
                    if (jsonObject.has("msg")) {
                        msg = jsonObject.getString("msg");
                        PnLog.d(TAG, "js output log , msg: " + msg);
                    }

                    if (jsonObject.has("logs")) {
                        logs = jsonObject.getString("logs");
                        PnLog.d(TAG, "js output log , logs: " + logs);
                    }
                } catch (JSONException e) {
                    PnLog.e(TAG, "API_LOG has exception!");
                    e.printStackTrace();
                }

                PnLog.i(TAG, "meg: " + msg + "  logs: " + logs);
                break;
            // Unknown method names are ignored; their promise is never resolved from this class.
            default:
                break;
        }
    }

    /**
     * Requires an activity and a BillingManager; without an activity this throws, without a
     * manager it returns with no reply.
     */
    private void getPendingTransaction(String promiseId) {
        if (mActivity == null) {
            PnLog.e("getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }

        if (null == mBillingManager) {
            return;
        }
        // Stored before querying so the listener's onPurchaseUpdate can answer this promise.
        mPromiseId = promiseId;

        // 查询已经支付的项目
        mBillingManager.queryPurchases(false);
    }

    // 获取商品详情
    private void getProduct(final String promiseId, final String productid) {
        if (null == mBillingManager) {
            return;
        }
        mPromiseId = promiseId;
        List<String> skuList = new ArrayList<>();
        skuList.add(productid);
        mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());

                // Service disconnects and developer errors are reported to JS as the error strings
                // "12" and "10"; other non-OK codes fall through to the product loop.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                    callJs(promiseId, null, "12");
                    return;
                }

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                    callJs(promiseId, null, "10");
                    return;
                }

                boolean productExist = false;
                // Matches on the exact product id; only the first match is used and the loop
                // stops. Example: asking for "gem_100" and getting a SkuDetails whose currency
                // code is "EUR" yields {"productid":"gem_100","currency":"EUR"}.
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals(productid)) {
                        PnLog.i(TAG, "存在此商品：" + skuDetails.getSku());
                        productExist = true;

                        //------------------------------------------解析SKU数据
                        String productId = skuDetails.getSku();
                        String currency = skuDetails.getPriceCurrencyCode();

                        Parameter parameter = new Parameter();
                        parameter.add("productid", productId);
                        parameter.add("currency", currency);
                        JSONObject result = new JSONObject(parameter);

                        PnLog.d(TAG, "getPendingTransaction>>获取未完成订单: " + result.toString());
                        callJs(promiseId, result, "");
                        break;
                    }
                }

                if (!productExist) {
                    // With result and error null, the reply object holds only promiseId, which JS
                    // reads as "no such product".
                    callJs(promiseId, null, null);
                }
            }
        });
    }

    /**
     * Chooses the payment route from the provider in data: "weixin", "alipay", or anything else,
     * including no data at all, goes to the billing library.
     */
    private void pay(Activity activity, final String promiseId, final String productid, String data) {
        PnLog.v(TAG, "pay: " + productid);
        // Stays -1 when data has no price; only the wallet route reads it.
        int price = -1;
        String provider = "";
        String orderInfo = "";
        String orderID = "";

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataJson = new JSONObject(data);
                if (dataJson.has("provider")) {
                    provider = dataJson.getString("provider");
                }

                if (dataJson.has("orderid")) {
                    orderID = dataJson.getString("orderid");
                }

                if (dataJson.has("info")) {
                    orderInfo = dataJson.getString("info");
                }

                if (dataJson.has("price")) {
                    price = dataJson.getInt("price");
                }

                if (dataJson.has("mode")) {
                    String mode = dataJson.getString("mode");
                    // Sandbox mode applies only when the provider is alipay; it switches the
                    // Alipay SDK environment before aliPay runs.
                    if (TextUtils.equals(provider, "alipay") && TextUtils.equals(mode, "sandbox")) {
                        PnLog.d(TAG, "阿里支付打开沙盒模式");
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //微信支付逻辑
        if (TextUtils.equals(provider, "weixin")) {
            // The hosting activity is finished before the order is sent, so the wallet app's
            // result is reported only through toasts from the listener below, never to the JS
            // promise.
            activity.finish();
            PnLog.v(TAG, "执行微信支付");

            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "weixin failed! orderInfo is empty!");
                return;
            }

            // orderInfo is the signed order string from the payment server, passed unchanged to
            // WechatHelper; the PnProduct carries product id, order id and price for the
            // listener's context.
            WechatHelper.sendPayReq(orderInfo, new PnProduct(productid, orderID, price, new IWechatPaymentListener() {
                @Override
                public void onPaymentSuccess(String message) {
                    PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
                    PnMessage.showMessage("微信支付成功");
                }

                @Override
                public void onError() {
                    PnLog.e(TAG, "微信支付失败。onError");
                    PnMessage.showMessage("微信支付未成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "微信支付取消。onCancel");
                    PnMessage.showMessage("微信支付取消");
                }

                @Override
                public void onInstalled(boolean installed) {
                    PnLog.d(TAG, "微信是否安装： " + installed);
                    if (!installed) {
                        PnLog.e(TAG, "微信未安装");
                        PnMessage.showMessage("微信未安装");
                    }
                }
            }));
        } else if (TextUtils.equals(provider, "alipay")) {
            activity.finish();
            PnLog.v(TAG, "执行alipay支付");
            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "alipay failed! orderInfo is empty!");
                return;
            }
            // Same pattern as the wallet branch above: the activity is finished first and results
            // surface only as messages.
            AliPayHelper.aliPay(mActivity, orderInfo, new PnProduct(productid, orderID, new IAliPaymentListener() {
                @Override
                public void onPaymentSuccess() {
                    PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
                    PnMessage.showMessage("支付宝支付成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "支付宝支付失败。");
                    PnMessage.showMessage("支付宝支付未成功");
                }
            }));
        } else {
            if (null == mBillingManager) {
                return;
            }
            PnLog.v(TAG, "执行Google支付");

            // Stored before the asynchronous query so the purchase result, delivered to the
            // billing listener, reaches this promise.
            mPromiseId = promiseId;

            List<String> skuList = new ArrayList<>();
            skuList.add(productid);
            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                        callJs(promiseId, null, "12");
                        return;
                    }

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                        // Unlike getProduct, both failure codes are reported here as "12".
                        callJs(promiseId, null, "12");
                        return;
                    }

                    boolean productExist = false;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals(productid)) {
                            PnLog.i(TAG, "存在此商品：" + skuDetails.getSku());
                            productExist = true;

                            // Starts the store purchase UI; the result arrives later in
                            // onPurchaseUpdate or onBillingStates of the listener.
                            mBillingManager.initiatePurchaseFlow(skuDetails);
                            break;
                        }
                    }

                    if (!productExist) {
                        callJs(promiseId, null, null);
                    }
                }
            });
        }

    }

    // 消耗掉商品
    private void finishTransaction(String purchaseToken, String transactionid, String price, String currency) {
        // Without a BillingManager, created only for the intoGame constructor, the request is
        // logged and dropped.
        if (mBillingManager != null) {
            PnLog.v(TAG, "finishTransaction consumeAsync");
            mBillingManager.consumeAsync(purchaseToken, transactionid, price, currency);
        } else {
            PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
        }
    }

    /**
     * The listener ties asynchronous billing events back to JS through mPromiseId and to the
     * screen through closeWait and close.
     */
    private IBillingUpdatesListener getBillingUpdatesListener() {
        return new IBillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(boolean state) {
                PnLog.v(TAG, "Billing: pay-onBillingClientSetupFinished(): " + state);
                // A setup failure rejects whichever promise is pending with an error string; the
                // promise id may still be null if no billing request was made yet.
                if (!state) {// 初始化
                    callJs(mPromiseId, null, "billingClientSetup faild!");
                }
            }

            @Override
            public void onConsumeFinished(String token, int responseCode) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    PnLog.v(TAG + "Billing: onConsumeFinished完成消费");
                } else {
                    PnLog.v(TAG + "Billing: onConsumeFinished消费失败");
                }
            }

            @Override
            public void onPurchaseUpdate(Purchase purchase, boolean isInitial) {
                PnLog.v(TAG, "Billing: pay-onPurchaseUpdate() 更新购买项");
                // A null purchase resolves the pending promise with no result, meaning no purchase
                // to report.
                if (purchase == null) {
                    PnLog.d(TAG, "Billing: pay-onPurchaseUpdate() purchase is null!");
                    callJs(mPromiseId, null, null);
                    return;
                }

                String productId = purchase.getSku();
                String transactionId = purchase.getOrderId();
                String purchaseToken = purchase.getPurchaseToken();
                // Stays empty if building the receipt fails; otherwise it is a JSON string holding
                // the purchase's original JSON and signature, for server-side verification.
                String receipt = "";
                try {
                    JSONObject receiptData = new JSONObject();
                    receiptData.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                    receiptData.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                    receipt = receiptData.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The platform's static test product is consumed right away so it can be purchased
                // again in testing; real products wait for finishTransaction from JS.
                if (TextUtils.equals("android.test.purchased", productId)) {
                    mBillingManager.consumeAsync(purchaseToken, transactionId, "", "");
                }


                Parameter parameter = new Parameter();
                parameter.add("productid", productId);
                parameter.add("transactionid", transactionId);
                parameter.add("receipt", receipt);
                parameter.add("purchasetoken", purchaseToken);
                // Example: product "gem_100" with order "GPA.1" resolves as
                // {"productid":"gem_100","transactionid":"GPA.1","receipt":"{...}","purchasetoken":"..."};
                // the null error is left out of the reply.
                JSONObject result = new JSONObject(parameter);

                PnLog.v(TAG, "Billing: IBillingUpdatesListener >> onPurchasesUpdate : " + result.toString());
                callJs(mPromiseId, result, null);
            }

            @Override
            public void onBillingStates(int state) {//购买过程出现异常，1是取消购买

                PnLog.v(TAG, "Billing: onBillingStates()" + state);
                // State 0 is treated as no problem; 1 shows the cancel text and any other value
                // the exception text, each with the state number as argument.
                if (state != 0) {
                    PnLog.e(TAG, "Billing: 支付过程发生异常：" + state);

                    if (state == 1) {
                        PnMessage.showMessage(PnUtils.getTextTranslate("MSG_PAY_CANCEL", new String[]{String.valueOf(state)}));
                    } else {
                        PnMessage.showMessage(PnUtils.getTextTranslate("MSG_PAY_EXCEPTION", new String[]{String.valueOf(state)}));
                    }
                    //充值用广播，所以要发送！
                    billingFailed();
                    closeWait();
                    close();
                }
            }

            @Override
            public void launchBillingFlow() {
                closeWait();
            }
        };
    }

    /**
     * 上报充值失败通知
     */
    public static void billingFailed() {
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("transactionid", "");
        intent.putExtra("productid", "");
        intent.putExtra("orderid", "");
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * Removes the wait fragment by class name and finishes the activity if that left no fragments,
     * so a wait-only screen does not stay open empty.
     */
    private void closeWait() {
        PnLog.v(TAG, "--closeWait--");
        if (singleFragmentManager != null) {

            singleFragmentManager.removeFragment(PnWaitFragment.class.getName());

            if (singleFragmentManager.getFragmentNum() == 0) {
                PnLog.v(TAG, "----closeWait 关闭页面----");
                singleFragmentManager.finishActivity();
            }
        }
    }

    /**
     * Removes the fragment this bridge belongs to; when it was the last one the host activity is
     * finished too.
     */
    private void close() {
        PnLog.v(TAG, "----close-start----");
        if (singleFragmentManager != null) {
            PnLog.d(TAG, "----关闭Fragment----" + mBaseFragment);
            singleFragmentManager.removeFragment(mBaseFragment);
            // 计算当前堆栈中Fragment数量，如果为0，则关闭该Activity;
            int size = singleFragmentManager.getFragmentNum();
            if (size == 0) {
                PnLog.v(TAG, "----关闭页面----");
                singleFragmentManager.finishActivity();
            }
        }
        PnLog.d(TAG, "----JsApiClose-end----");
    }

    /**
     * target "301" loads the URL in this WebView, "302" opens it in a new PnWebviewFragment, "303"
     * hands it to another app through ACTION_VIEW; any other value, or an empty URL, does nothing.
     */
    private void open(final String url, String target) {
        if (TextUtils.isEmpty(url))
            return;

        PnLog.d(TAG, "open URL: " + url + " target: " + target);

        if (TextUtils.equals("301", target)) {
            JsUtils.executeMain(new Runnable() {
                @Override
                public void run() {
                    // loadUrl is deferred through executeMain because WebView methods must run on
                    // the thread that created the view, not on the bridge thread.
                    mWebView.loadUrl(url);
                }
            });
        } else if (TextUtils.equals("302", target)) {
            JsUtils.executeMain(new OpenUrlThread(url));
        } else if (TextUtils.equals("303", target)) {
            if (mActivity == null)
                return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(intent);
        }
    }

    //通过promiseId返回
    private void callJs(String promiseId, JSONObject result, String error) {

        PnLog.i(TAG, "callJs promiseId: " + promiseId);

        //------------------------------ 重新封装回调方法
        String retStr = "";
        JSONObject data = new JSONObject();
        try {
            data.put("promiseId", promiseId);
            data.put("result", result);
            data.put("error", error);

            retStr = data.toString();

        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The JSON text is inserted as a JavaScript object literal, so the page receives an
        // object, not a string. If building it failed, retStr stays empty and the call has no
        // argument.
        String jsMethodName = "javascript:PnSDK.resolvePromise(" + retStr + ")";

        PnLog.d(TAG, "callJs >> jsMethodName: " + jsMethodName);

        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    //通过promiseId返回
    private void callJsForStr(String promiseId, String result, String error) {

        /*
        * 尝试将返回的 result 进行OBJ 的解析返回
        * */
        if (PnUtils.isJSONObject(result)) {
            try {
                JSONObject dataJSONObject = new JSONObject(result);
                callJs(promiseId, dataJSONObject, error);
                // Returns so the reply is not sent a second time by the string path below; a parse
                // failure falls through and sends the raw text instead.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //------------------------------ 重新封装回调方法
        String retStr = "";
        JSONObject data = new JSONObject();
        try {
            data.put("promiseId", promiseId);
            data.put("result", result);
            data.put("error", error);

            retStr = data.toString();

        } catch (JSONException e) {

            e.printStackTrace();
        }

        String jsMethodName = "javascript:PnSDK.resolvePromise(" + retStr + ")";

        PnLog.d(TAG, "callJsForStr >> jsMethodName: " + jsMethodName);

        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * Assembles the parameters returned to API_PARAMS; Example: machine joins Build.MANUFACTURER
     * and Build.MODEL with a hyphen, so "m" and "x1" give "m-x1".
     */
    private JSONObject params() {

        Parameter parameter = new Parameter();
        parameter.add("appid", PnUtils.getAppId());
        parameter.add("appkey", PnUtils.getAppKey());
        parameter.add("l", PnUtils.getLanguage());
        parameter.add("channel", PnUtils.getChannel());
        parameter.add("guid", PnUtils.getGuid());
        parameter.add("machine", Build.MANUFACTURER + "-" + Build.MODEL);
        parameter.add("bundleid", PnUtils.getPackageName());
        parameter.add("displayname", PnUtils.getAppName());
        parameter.add("vname", PnUtils.getVersion());
        parameter.add("vcode", "" + PnUtils.getVersionCode());
        parameter.add("os", PnUtils.getOSVersion());
        parameter.add("dev", PnUtils.getDeviceInfo());
        parameter.add("deviceid", PnUtils.getDeviceId());
        parameter.add("fbl", PnUtils.getFbl());
        parameter.add("syslang", PnUtils.getSyslang());
        parameter.add("privatekey", "YOUR_PRIVATE_KEY");
        parameter.add("fcmToken", PnUtils.getFirebaseToken());
        parameter.add("hashkey", PnUtils.getHashKey());
        parameter.add("sdkver", Api.SDK_VER);
        // Reads the app's string resource named facebook_appid, looked up by name at run time
        // through PnHelper.getIdentifier.
        parameter.add("facebook_appid", PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid","string")));

        // Entries saved by API_SP_SAVE without persistence are added after the fixed fields, so
        // page scripts can read them back along with the device data.
        if (PnApplication.tempCache != null && PnApplication.tempCache.size() > 0) {
            for (Map.Entry<String, String> cache : PnApplication.tempCache.entrySet()) {
                parameter.add(cache.getKey(), cache.getValue());
            }
        }

        JSONObject params = new JSONObject(parameter);
        try {
            // Added after the JSONObject is built, through put, so it keeps the JSON type of
            // fcmEnabled's result in the reply.
            params.put("fcmenabled", PnUtils.fcmEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PnLog.i(TAG, "PARAMS: " + params.toString());
        return params;
    }

    /**
     * Passed to executeMain as a Runnable; run() executes there and the thread is never started
     * itself. replace is set so the main page takes the place of the current screen.
     */
    private class HomepageThread extends Thread {
        @Override
        public void run() {
            PnLog.d(TAG, "--HomepageThread--");
            Bundle bundle = new Bundle();
            bundle.putBoolean("replace", true);
            bundle.putString("url", HTML_BASE_PATH + "main.html");
            if (singleFragmentManager != null)
                singleFragmentManager.show(PnLoginFragment.class, bundle);
        }
    }

    /**
     * Carries the text and duration from API_WAIT into the bundle read by the wait page; seconds
     * is never 0 here because 0 closes the wait layer instead.
     */
    private class WaitThread extends Thread {

        String msg = "";
        int seconds = 0;

        public WaitThread(String msg, int seconds) {
            this.msg = msg;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--WaitThread--msg:" + msg + " seconds: " + seconds);
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            bundle.putInt("seconds", seconds);
            bundle.putString("url", HTML_BASE_PATH + "wait.html");
            if (singleFragmentManager != null) {
                singleFragmentManager.show(PnWaitFragment.class, bundle);
            }
        }
    }

    /**
     * Opens the URL in a new webview fragment; used for target "302" in open().
     */
    private class OpenUrlThread extends Thread {
        String url;

        public OpenUrlThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            PnLog.d(TAG, "--openUrlThread--url:" + url);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            if (singleFragmentManager != null)
                singleFragmentManager.show(PnWebviewFragment.class, bundle);
        }
    }

}
