/*
 * Serves as the single entry point that game code calls into the SDK: it resolves and stores init
 * settings, starts device id, Firebase token and WeChat setup, and opens PnMainActivity with a
 * type extra for payment, navigation or provider login. Sign-in dispatches on the provider name to
 * the Facebook, Google, WeChat or one-tap helpers, passing on the caller's ILoginListener.
 * Signed-in state is read from the privateSigned flag in the temp cache, and sign-out clears the
 * stored jwt, that flag and the provider session, then broadcasts the passport action. A throwaway
 * BillingManager re-queries unconsumed purchases and rebroadcasts them for verification.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

public class Api {
    private static final String TAG = "PnSDK Api";
    public static String SDK_VER = "2020-11-13 14:25:00";

    private static Api instance;
    AliMobileLoginHelper aliMobileLoginHelper;

    /**
     * Provider names accepted by signIn and compared against the stored loginType in signOut.
     */
    public static final String LOGIN_TYPE_ATAUTH = "atauth";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_GUEST = "guest";

    /**
     * Lazily created singleton; the lock is taken only while instance is still null, and the
     * second check inside it stops two threads that both saw null from building two instances.
     */
    public static Api getInstance() {
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }
        return instance;
    }

    /**
     * 保存sdk初始化参数
     *
     */
    private void saveInit(String appid, String appkey, String channel, String langId) {
        // The language is stored under the lowercase key langid, and these stored values carry any
        // config overrides resolved in init rather than the raw init arguments.
        PnSP.put("appid", appid);
        PnSP.put("appkey", appkey);
        PnSP.put("channel", channel);
        PnSP.put("langid", langId);
    }

    public void init(final String appId, final String appkey, String channel, final String langId) {
        // Config values win over the arguments for appid and channel, while appkey and langId are
        // always taken as passed; for example, appId "a" with a configured appid "b" stores "b".
        String configappid = PnConfigParameterUtil.getConfig("appid");
        String configChannel = PnConfigParameterUtil.getConfig("channel");
        if (!TextUtils.isEmpty(configappid)) {
            PnLog.d(TAG, "优先使用配置的Appid：" + configappid);
        } else {
            configappid = appId;
        }
        if (!TextUtils.isEmpty(configChannel)) {
            PnLog.d(TAG, "优先使用配置的Channel: " + configChannel);
            channel = configChannel;
        }


        // Third parties are set up with the resolved channel before it is saved.
        DataHelper.initialThirdParty(channel);
        saveInit(configappid, appkey, channel, langId);
        PnLog.i(TAG, "设备信息1：" + PnUtils.getDeviceInfo());
        // The init page waits for the device id: only once it arrives is a web view built on the
        // main thread with the application context, JsApi bound under JsApi.PNSDK_NATIVE, and
        // init.html loaded.
        PnUtils.initDeviceId(new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.i(TAG, "DeviceId：" + deviceId);
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        PnLog.d(TAG, "open init.html");
                        PnWebView initView = new PnWebView(PnApplication.mPnApplication);
                        //jsApi
                        initView.addJavascriptInterface(new JsApi(initView, null), JsApi.PNSDK_NATIVE);
                        //页面导航
                        initView.loadUrl(JsApi.HTML_BASE_PATH + "init.html");

                    }
                });
            }
        });
        // These two start right away and do not wait for the device id callback.
        checkNewestFirebaseToken();
        initWechat();
    }

    /**
     * 购物
     *
     * @param activity
     * @param product  购物购买的物品
     * @param extra    保留字段，额外的透传数据
     */
    public void payment(final Activity activity, String product, String srvid, String nonce, String extra) {
        // Requires the signed-in state read by isSigned; otherwise the player sees a translated
        // message, JsApi.billingFailed reports the failure and no activity is started.
        if (!isSigned()) {
            PnLog.d(TAG, "充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            JsApi.billingFailed();
            return;
        }
        PnLog.d(TAG, "**--payment()--** : productId:" + product + " srvid: " + srvid + " nonce: " + nonce);
        // The extra keys must match those PnMainActivity.initPaymentFragment reads.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", PnMainActivity.TYPE_PAYMENT);
        intent.putExtra("product", product);
        intent.putExtra("srvid", srvid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    public void navigate(Activity context, String type, String serverId, String nickName, String version, String extra) {
        PnLog.d(TAG, "**--navigate()--** :type: " + type + "srvid:" + serverId + " nickname: " + nickName + " version: " + version + " extra: " + extra);
        Intent intent = new Intent(context, PnMainActivity.class);
        // The type is forwarded unchanged; PnMainActivity opens the navigate page only for
        // userCenter or bugReport, and any other value opens the login page.
        intent.putExtra("type", type);
        intent.putExtra("srvid", serverId);
        intent.putExtra("nickname", nickName);
        intent.putExtra("version", version);
        // A null extra is replaced with an empty string here, whereas payment forwards its extra
        // as given.
        if (extra == null) {
            intent.putExtra("extra", "");
        } else {
            intent.putExtra("extra", extra);
        }
        context.startActivity(intent);
    }

    public void requestLogin(Activity activity, String provider, String openid) {
        PnLog.v(TAG, "requestLogin provider: " + provider + " openid: " + openid);

        // Opens PnMainActivity on the provider login page, with provider and openid as its only
        // other extras.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", PnMainActivity.TYPE_REQUEST_LOGIN);
        intent.putExtra("provider", provider);
        intent.putExtra("openid", openid);
        activity.startActivity(intent);
    }


    public void signIn(Activity activity, String authtype, ILoginListener listener) {
        PnLog.i(TAG, "excute login: " + authtype);
        // An empty type returns without calling the listener, and so does a type matching no
        // constant; since the constants all differ, at most one branch below runs.
        if (TextUtils.isEmpty(authtype)) {
            PnLog.i(TAG, "登录类型isEmpty");
            return;
        }

        if (TextUtils.equals(authtype, LOGIN_TYPE_FACEBOOK)) {
            // facebook登录
            FacebookHelper.getInstance().login(activity, listener);
        }
        if (TextUtils.equals(authtype, LOGIN_TYPE_GOOGLE)) {
            // google登录
            GoogleHelper.signIn(activity, listener);

        }
        if (TextUtils.equals(authtype, LOGIN_TYPE_WECHAT)) {
            WechatHelper.requestWxLogin("login", listener);
        }
        // The atauth type goes through ali, which can also return without calling the listener
        // when no atauth_key is configured.
        if (TextUtils.equals(authtype, LOGIN_TYPE_ATAUTH)) {
            ali(activity, listener);
        }
        if (TextUtils.equals(authtype, LOGIN_TYPE_TWITTER)) {
            //  twitter

        }
    }


    /**
     * 登出
     */
    public void signOut(Activity activity) {
        PnLog.d(TAG, "signOut");
        // Clears the stored token and the signed flag before touching any provider session.
        PnSP.remove("jwt");
        PnTemp.remove("privateSigned");

        // Only the provider recorded as loginType is logged out; the key is removed afterwards, so
        // a second call finds it empty and skips this block.
        String loginType = (String) PnSP.get("loginType", "");
        if (!TextUtils.isEmpty(loginType)) {
            if (TextUtils.equals(loginType, LOGIN_TYPE_GOOGLE)) {
                GoogleHelper.signOut(activity);
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().logout();
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_WECHAT)) {
            }
            PnSP.remove("loginType");
        }

        // This is the passport action that PnMainActivity listens for on its login page.
        Intent intent = new Intent("PnSDKPassportNotification");
        PnApplication.mPnApplication.sendBroadcast(intent);
        PnMessage.showMessageTranslate("BYE");
    }

    /**
     * Only the exact string "true" counts as signed in; a missing cache, a missing flag or any
     * other value returns false.
     */
    public static boolean isSigned() {
        if (PnApplication.tempCache == null) {
            return false;
        }
        String flag = PnApplication.tempCache.get("privateSigned");
        if (TextUtils.isEmpty(flag)) {
            return false;
        }
        if (TextUtils.equals(flag, "true")) {
            return true;
        }

        return false;
    }

    /**
     * 检查最新的firebase_token
     */
    public void checkNewestFirebaseToken() {
        // On failure the previously stored firebaseToken is kept; on success it is overwritten
        // with the current token.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    PnLog.w(TAG, "getInstanceId failed: " + task.getException());
                    return;
                }
                // Get new Instance ID token
                String token = task.getResult().getToken();
                PnLog.d(TAG, "Firebase get new Instance ID token: " + token);
                PnSP.put("firebaseToken", token);
            }
        });
    }

    public void facebookFeedWithImage(final Activity activity, Bitmap bitmap, IFeedListener listener) {
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap, listener);
    }



    /**
     * 商品补单
     */
    public static void onRePurchases(final Activity activity) {
        // Static, so it needs no Api instance; a fresh BillingManager, with only onPurchaseUpdate
        // filled in, runs the query, and every non-null purchase it reports is rebroadcast as
        // PnSDKRequestPaymentNotification with exchange set to true so the web client verifies it
        // again.
        PnLog.v(TAG, "onRePurchases 查询补单");
        //新建一个BillingManager去查询
        BillingManager tempBillingManager = new BillingManager(activity, new IBillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(boolean successNetwork) {

            }

            @Override
            public void onPurchaseUpdate(Purchase purchase, boolean flag) {
                // A null purchase means there is nothing to consume, and no broadcast is sent.
                if (purchase == null) {
                    PnLog.d(TAG, "onResume()--没有查询到要消费的购买项");
                    return;
                }
                String productId = purchase.getSku();
                PnLog.v(TAG, "onResume()--查询到未消费订单" + productId);

                // 查询补单成功，通知web客户端进行重新验证

                Intent intent = new Intent("PnSDKRequestPaymentNotification");
                intent.putExtra("productid", productId);
                intent.putExtra("exchange", true);
                PnApplication.mPnApplication.sendBroadcast(intent);
            }

            @Override
            public void launchBillingFlow() {

            }

            @Override
            public void onConsumeFinished(String token, int result) {

            }

            @Override
            public void onBillingStates(int code) {

            }

        });
        tempBillingManager.queryPurchases(false);
    }

    private void ali(Context activity, ILoginListener listener) {
        // The key is checked here and read again by getAliAuthSdkinfo when building the helper, so
        // both reads see the same configured value.
        String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        PnLog.d(TAG, "atauth_key configured: " + !TextUtils.isEmpty(sdkInfo));
        if (TextUtils.isEmpty(sdkInfo)) {
            PnLog.e(TAG, "atauth_key is empty , return!");
            return;
        }
        // 初始化一键登录
        aliMobileLoginHelper = AliMobileLoginHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String token) {
                PnLog.v(TAG, "一键登录：onTokenSuccess()>> get mobile login token !");
                // An empty token logs an error and leaves the listener uncalled.
                if (TextUtils.isEmpty(token)) {
                    PnLog.e(TAG, "get mobile login token is empty ,return!");
                    return;
                }
                listener.onLoginResult(true, token, "");
            }

            @Override
            public void onTokenFailed(final String error) {
                if (!TextUtils.isEmpty(error)) {
                    PnLog.v(TAG, "一键登录：onTokenFailed()>> get mobile login failed !" + error);
                } else {
                    PnLog.v(TAG, "一键登录：onTokenFailed()>> get mobile login failed !");
                }
                // The listener hears of the failure at once, while the message is posted to the
                // main thread; an error with no mapped message falls back to a fixed restart hint.
                listener.onLoginResult(false, "", error);

                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        String msg = AliMobileLoginHelper.getErrorMsg(error);
                        PnLog.d(TAG, "ali tokenResultListener>> onTokenFailed: " + msg);
                        if (!TextUtils.isEmpty(msg)) {
                            PnMessage.showMessage(msg);
                        } else {
                            PnMessage.showMessage("一键登录失效，重启游戏");
                        }
                    }
                });
            }
        }, getAliAuthSdkinfo());
        PnLog.d(TAG, "切换一键登录页面 --start--");
        // The login page is opened in the activity's current screen orientation.
        String orientation = PnUtils.getScreenOrientation(activity);
        aliMobileLoginHelper.getLoginToken(orientation, "", "");
    }


    /**
     * Returns the empty string when atauth_key is not configured.
     */
    public static String getAliAuthSdkinfo() {
        String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        if (TextUtils.isEmpty(sdkInfo)) {
            PnLog.e(TAG, "getAliAuthSdkinfo()>> not config ali sdkinfo , please check! return empty!");
            return "";
        }
        PnLog.d(TAG, "一键登录：atauth sdkInfo configured");
        return sdkInfo;
    }


    /*************************微信 START ******************************/

    /**
     * 微信初始化
     */
    private void initWechat() {
        PnLog.v(TAG, "**--initWechat()--**");

        // Registration needs both a WeChat app id and wechat among the configured providers; if
        // either is missing, it is skipped.
        if (TextUtils.isEmpty(WechatHelper.getAppId()) || !PnUtils.containProvider(Api.LOGIN_TYPE_WECHAT)) {
            PnLog.d(TAG, "initWechat()>> wechatAppId is empty or not config wechat provider , donot need regToWx()!");
            return;
        }
        PnLog.d(TAG, "initWechat()>> regToWx");
        WechatHelper.regToWx(PnApplication.mPnApplication);
    }

}
