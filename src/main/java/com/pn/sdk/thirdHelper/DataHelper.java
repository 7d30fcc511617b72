/*
 * Sends game analytics to TapDB, AppsFlyer, Toutiao (ByteDance AppLog), Facebook and Firebase from
 * static entry points. initialThirdParty reads the SDK config, initializes the configured
 * services, sets the three has* flags and the shared Firebase instance, and records the first-open
 * time. The other methods check those flags before each platform call, but call Facebook and
 * Firebase without a flag. Sign-in also reports a one-off activity event chosen by the time since
 * first open. Custom events go through evtTrack, which either maps a fixed set of names to each
 * platform's standard events or forwards the raw name, and leaves repeat suppression to
 * PnEventHelper.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.facebook.appevents.AppEventsConstants;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.tapdb.sdk.TapDB;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DataHelper {

    private static final String TAG = "PnSDK DataHelper";

    /**
     * These flags start as true and only initialThirdParty overwrites them, so a call made before
     * it runs every platform branch.
     */
    private static boolean hasAppflyer = true;
    private static boolean hasTapDB = true;
    private static boolean hasToutiao = true;
    /**
     * Only initialThirdParty assigns this field. didSignIn and trackAccount dereference it, so
     * initialThirdParty must run before either of them.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * 初始化 各第三方
     * 
     * @param channel
     */
    public static void initialThirdParty(String channel) {

        PnLog.d(TAG,"initialThirdParty");

        // TAPDB
        String tapdb = PnConfigParameterUtil.getConfig("tapdb");
        // A non-empty "tapdb" config value turns TapDB on and is passed to TapDB.init as the id,
        // together with the caller's channel. The optional "tapdb_host" value is applied only
        // after init.
        if( !TextUtils.isEmpty(tapdb) ) {
            PnLog.d(TAG,"tapdb init...");
            hasTapDB = true;
            TapDB.init(PnApplication.mPnApplication, tapdb, channel, null);

            String tapdbHost = PnConfigParameterUtil.getConfig("tapdb_host");
            PnLog.d(TAG,"tapdbDomain: " + tapdbHost);
            if( !TextUtils.isEmpty(tapdbHost) ) {
                PnLog.d(TAG, "tapdb setHost: " + tapdbHost);

                TapDB.setHost(tapdbHost);
            }
        } else {
            PnLog.e(TAG,"tapdb not config...");
            hasTapDB = false;
        }

        // AppsFlyer
        String appsflyerId = PnConfigParameterUtil.getConfig("appflyer");
        // For AppsFlyer this method only sets the flag and makes no AppsFlyer init call.
        if( !TextUtils.isEmpty(appsflyerId) ) {
            PnLog.d(TAG,"appflyer 可用...");
            hasAppflyer = true;
        } else {
            PnLog.e(TAG,"appflyer not config...");
            hasAppflyer = false;
        }

        // 初始化FIR
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

        // 今日头条-初始化
        String appId = PnConfigParameterUtil.getConfig("toutiao_appid");
        // Toutiao needs both "toutiao_appid" and "channel". The flag depends on the app id alone,
        // and AppLog.init runs only when the channel is also set.
        if( !TextUtils.isEmpty(appId) ) {
            hasToutiao = true;

            String appChannel = PnConfigParameterUtil.getConfig("channel");
            if( TextUtils.isEmpty(appChannel) ) {
                PnLog.e(TAG,"toutiao_channel not config...");
            } else {
                PnLog.d(TAG,"初始化头条");

                InitConfig config = new InitConfig(appId, appChannel);
                // These options must be set on the config before AppLog.init, which receives the
                // config.
                config.setUriConfig(0);
                config.setEnablePlay(true);
    
                // 默认关闭 log, 可以调用该接口开启 log
                AppLog.setEnableLog(false);
                AppLog.init(PnApplication.mPnApplication, config);
    
                PnLog.d(TAG,"初始化头条结束");
            }
        } else {
            PnLog.e(TAG,"toutiao_appid not config...");
            hasToutiao = false;
        }

        // This runs after platform setup on every init call, and setOpenTime itself keeps only the
        // first value.
        setOpenTime();
    }

    /**
     * 记录游戏开启时间戳
     */
    private static void setOpenTime() {
        // opentime is stored in seconds since the epoch, and the default 0 means nothing has been
        // stored yet.
        long opentime = (long) PnSP.get("opentime", 0L);

        // Writing only when the value is unset keeps the first launch time across later launches,
        // and trackLoginTime measures from that time.
        if (opentime == 0) {
            long curTime = System.currentTimeMillis() / 1000;
            PnLog.d(TAG,"setOpenTime: " + curTime);
            PnSP.put("opentime", curTime);
        }
    }

    // 用户成功登录游戏
    public static void didSignIn(Activity mActivity) {
        PnLog.d(TAG,"didSignIn");

        // TapDB and Toutiao both take the user id from the identifier in the parsed JWT. An empty
        // identifier leaves the user unset instead of sending an empty id.
        if( hasTapDB ) {
            PnLog.d(TAG,"TapDB didSignIn");
            String uid = PnJwtUtil.parseJwt().getIdentifier();

            if (!TextUtils.isEmpty(uid)) {
                TapDB.setUser(uid);
            } else {
                PnLog.d(TAG,"TapDB didSignIn not setUser!");
            }
        }

        // AppsFlyer gets a completed registration on every sign-in, with an empty registration
        // method.
        if( hasAppflyer ) {
            PnLog.d(TAG,"Appflyer didSignIn");
            Map<String, Object> eventValue = new HashMap<>();
            // would normally report whatever the method of
            // registration user chose: facebook, email etc.
            eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, "");
            PnLog.d(TAG,"didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
        }

        // Toutiao gets a register event named by the JWT provider (skipped when that is empty),
        // then the user unique id, then a login event with an empty method on every sign-in.
        if( hasToutiao ) {
            PnLog.d(TAG,"Toutiao didSignIn");

            String loginType = PnJwtUtil.parseJwt().getProvider();
            if( !TextUtils.isEmpty(loginType) ) {
                GameReportHelper.onEventRegister(loginType, true);
                PnLog.d(TAG,"toutiao not didSignIn onEventRegister");
            } else {
                PnLog.d(TAG,"loginType is empty! toutiao not didSignIn onEventRegister");
            }

            String uid = PnJwtUtil.parseJwt().getIdentifier();
            if (!TextUtils.isEmpty(uid)) {
                AppLog.setUserUniqueID(uid);
            } else {
                PnLog.d(TAG,"Toutiao didSignIn not setUserUniqueID!");
            }

            GameReportHelper.onEventLogin("", true);
        }

        // fb
        FacebookHelper.getInstance().completedRegistration(mActivity);

        // mFirebaseAnalytics must already be set by initialThirdParty, because no has* flag guards
        // this call.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null);

        // This runs last, so the activity-window event follows the sign-in events.
        trackLoginTime(mActivity);
    }

    /**
     * 跟踪用户活跃度
     * 
     * @param mActivity
     */
    public static void trackLoginTime(Activity mActivity) {
        PnLog.d(TAG,"trackLoginTime");
        // With no stored opentime the value is 0, so spaceDate becomes the full epoch seconds,
        // which is far above every window, and nothing is sent.
        long opentime = (long) PnSP.get("opentime", 0L);
        long curTime = System.currentTimeMillis() / 1000;
        long spaceDate = curTime - opentime;
        PnLog.d(TAG,"trackLoginTime spaceDate : " + spaceDate);
        // The windows are half-open and in seconds: [7200, 28800) gives signin_2, [28800, 86400)
        // signin_8, [86400, 172800) signin_24 and [172800, 259200) signin_48. For example, a first
        // open 3 hours ago gives 10800, so signin_2 is sent. Under 2 hours, or from 72 hours on,
        // nothing is sent. Passing true asks evtTrack to skip names that PnEventHelper reports as
        // already tracked.
        if (spaceDate >= 2 * 60 * 60 && spaceDate < 8 * 60 * 60) {
            PnLog.d(TAG,"trackLoginTime signin_2");
            evtTrack(mActivity, "signin_2", true);
        } else if (spaceDate >= 8 * 60 * 60 && spaceDate < 24 * 60 * 60) {
            PnLog.d(TAG,"trackLoginTime signin_8");
            evtTrack(mActivity, "signin_8", true);
        } else if (spaceDate >= 24 * 60 * 60 && spaceDate < 24 * 60 * 60 * 2) {
            PnLog.d(TAG,"trackLoginTime signin_24");
            evtTrack(mActivity, "signin_24", true);
        } else if (spaceDate >= 24 * 60 * 60 * 2 && spaceDate < 24 * 60 * 60 * 3) {
            PnLog.d(TAG,"trackLoginTime signin_48");
            evtTrack(mActivity, "signin_48", true);
        }
    }

    /**
     * 设置服务器和角色等级
     * 
     * @param mActivity
     * @param server
     * @param level
     */
    public static void trackAccount(Activity mActivity, String server, Integer level) {
        // server and level go to TapDB as user properties, while AppsFlyer, Toutiao, Facebook and
        // Firebase each receive a level event.
        if( hasTapDB ) {
            TapDB.setServer(server);
            TapDB.setLevel(level);
        }

        if( hasAppflyer ) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        }

        if( hasToutiao ) {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackAccount(mActivity, server, level);
        
        Bundle bundle = new Bundle();
        // putLong unboxes level, so a null level throws NullPointerException at this line.
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);

        PnLog.d(TAG,"trackAccount  over");
    }

    static void willPayment(Context context, String product_id) {

    }

    /**
     * 充值成功时的 统计事件
     * 
     * @param product_id 商品ID
     * @param price 产品价格
     * @param order_id 订单号
     * @param currency 货币（比如：CNY人民币，USD美元）
     * @param product_name 商品名
     */
    public static void paymentSuccess(Activity mActivity, String product_id, float price, String order_id, String currency,
            String product_name) {
        // Each platform gets the price in its own form: TapDB in rounded hundredths, AppsFlyer as
        // the float revenue with the caller's currency, and Toutiao as a truncated int. Facebook
        // and Firebase are not called here.
        PnLog.v(TAG,"**----paymentSuccess()----**");

        //TapDB
        if( hasTapDB ) {
            // 充值 -> TapDB
            PnLog.d("SDK", String.format(Locale.CHINA, "TapDB.onChargeOnlySuccess(%s, %s, %s, %s)", product_id, String.valueOf(price), order_id, currency));
            // TapDB receives the amount in hundredths, rounded: 9.5 becomes 950 and 4.99 becomes 499.
            TapDB.onCharge(order_id, product_id, Math.round(price * 100), currency, "google");
        }

        // AppsFlyer
        if( hasAppflyer ) {
            PnLog.d("SDK", String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", product_id, String.valueOf(price), order_id, currency));
            Map<String, Object> eventValue = new HashMap<>();

            // Revenue is the raw float, so 4.99 is sent as 4.99 without scaling.
            eventValue.put(AFInAppEventParameterName.REVENUE, price);

            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "google");
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, product_id);

            eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
            AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.PURCHASE, eventValue);
        }

        if( hasToutiao ) {
            PnLog.d(TAG,"paymentSuccess()>> 巨量统计（头条）");
            paymentSuccessForToutiao(product_id, price, order_id, currency, product_name);
        }
    }

    public static void paymentSuccessForToutiao(String product_id, float price, String order_id, String currency,
            String product_name) {
        PnLog.v("**--paymentSuccessForToutiao()--**");
        // Any Exception from the Toutiao call is logged and caught here, so it does not reach
        // paymentSuccess or its caller.
        try {
            // 头条
            String corder_id = "";
            // The Toutiao purchase is built from fixed values: an empty order id, the product id
            // as both id and category, quantity 1, the label "¥" and success true. order_id and
            // currency are not passed on.
            String cproduct_id = product_id;
            String category = product_id;
            int amount = 1;
            String cproduct_name = product_name;
            String cur_type = "¥";

            // The cast truncates toward zero, so 4.99 becomes 4 and 0.99 becomes 0.
            int price_int = (int) price;

            boolean success = true;

            GameReportHelper.onEventPurchase(corder_id, cproduct_id, category, amount, cproduct_name, cur_type, success,
                    price_int);

        } catch (Exception e) {
            PnLog.e(TAG, "paymentSuccessForToutiao has exception: ");
            e.printStackTrace();
        }

    }

    /**
     * 完成新手教程的事件
     * 
     * @param mActivity
     */
    public static void eventCompletedTutorial(Activity mActivity) {
        FacebookHelper.getInstance().evtCompletedTutorial(mActivity);

        if( hasAppflyer ) {
            // Each platform is deduplicated under its own key: the AppsFlyer and Firebase standard
            // names and "toutiao_tutorial_complete" for Toutiao. Facebook is called on every invocation.
            if (!PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,AFInAppEventType.TUTORIAL_COMPLETION)) {
                PnLog.d(TAG,"eventCompletedTutorial>>Appflyer 统计："+AFInAppEventType.TUTORIAL_COMPLETION);
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.TUTORIAL_ID, "TUTORIAL_ID");
                AppsFlyerLib.getInstance().trackEvent(mActivity, AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
            }else {
                PnLog.d(TAG,"eventCompletedTutorial>>Appflyer 取消统计: "+AFInAppEventType.TUTORIAL_COMPLETION);

            }
        }

        // Google FIR event
        if (!PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,FirebaseAnalytics.Event.TUTORIAL_COMPLETE)) {
            // This uses a fresh FirebaseAnalytics.getInstance(mActivity) instead of
            // mFirebaseAnalytics, so this path does not depend on initialThirdParty having set the
            // field.
            PnLog.d(TAG,"eventCompletedTutorial>>Firebase 统计："+FirebaseAnalytics.Event.TUTORIAL_COMPLETE);
            FirebaseAnalytics.getInstance(mActivity).logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
        }else {
            PnLog.d(TAG,"eventCompletedTutorial>>Firebase 取消统计："+FirebaseAnalytics.Event.TUTORIAL_COMPLETE);
        }

        if( hasToutiao ) {
            // The Toutiao repeat check runs only inside the hasToutiao branch, as the AppsFlyer
            // one does. The quest event is sent with empty strings and 0.
            if (!PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,"toutiao_tutorial_complete")) {
                PnLog.d(TAG,"eventCompletedTutorial>>Toutiao 统计：onEventQuest");
                GameReportHelper.onEventQuest("", "", "", 0, true, "");
            }else {
                PnLog.d(TAG,"eventCompletedTutorial>>Toutiao 取消统计：onEventQuest");
            }
        }

    }

    /**
     * 事件统计
     * 
     * @param mActivity
     * @param evtName
     */
    public static void evtTrack(Activity mActivity, String evtName, boolean trueOnce) {

        PnLog.v(TAG,"--evtTrack()-- evtName: " + evtName);
        // With trueOnce false, the name goes on to the mapping and the platforms on every call.
        // With trueOnce true, a name that PnEventHelper reports as tracked is dropped before any
        // platform, including the standard-event mapping.
        if (trueOnce && PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,evtName)) {
            PnLog.d(TAG, "evtTrack>> 取消统计：" + evtName);
            return;
        }

        //如果调用的evttrack 转换为调用标准事件，则代码转入标准事件处理区
        if (eventTrackTransferred(mActivity, evtName))
            return;
        
        // Only names that eventTrackTransferred does not map reach this point. The raw name goes
        // to Facebook as an achievement, to AppsFlyer and Toutiao according to their flags, and to
        // Firebase always.
        PnLog.d(TAG,"begin evtTrack...");

        // Facebook
        FacebookHelper.getInstance().evtUnlockedAchievement(mActivity, evtName);

        // AppsFlyer
        if( hasAppflyer ) {
            // The value map is empty, so AppsFlyer gets the event name with no parameters.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            PnLog.d(TAG,"appflyer evtTrack: " + evtName);
            AppsFlyerLib.getInstance().trackEvent(mActivity, evtName, eventValue);
        }

        // 头条
        if( hasToutiao ) {
            PnLog.d(TAG,"Toutiao evtTrack" + evtName);
            AppLog.onEventV3(evtName, new JSONObject());
        }

        // Firebase
        PnLog.d(TAG,"firebase evtTrack -start- " + evtName);
        // Firebase gets an empty Bundle on this path, while the mapped path passes null. A fresh
        // getInstance avoids relying on mFirebaseAnalytics.
        Bundle params = new Bundle();
        FirebaseAnalytics.getInstance(mActivity).logEvent(evtName, params);
        PnLog.d(TAG,"firebase evtTrack -end- " + evtName);

        PnLog.d(TAG,"stop evtTrack.");
    }

    /**
     * 将游戏自定义事件名转换为各平台（Facebook、AppsFlyer、Firebase、头条）对应的标准事件并上报，
     * 已转换时返回 true
     */
    private static boolean eventTrackTransferred(Activity mActivity, String evtName) {
        // Switching on a String requires evtName to be non-null, or a NullPointerException is
        // thrown. Each of the eight mapped names sends one standard event per platform. Facebook
        // is always sent. AppsFlyer and Firebase are checked for repeats under the standard event
        // name, and Toutiao under the raw game name.
        switch (evtName) {
        case "stdhour1":
            // 添加支付信息
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.ADD_PAYMENT_INFO);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.ADD_PAYMENT_INFO);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        case "stdlevel":
            // 添加物品到购物车
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_ADDED_TO_CART);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.ADD_TO_CART);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.ADD_TO_CART);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        case "stdhour3":
            // 添加物品到愿望单
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.ADD_TO_WISH_LIST);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.ADD_TO_WISHLIST);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        case "stdexhausted":
            // 浏览内容 体力耗尽
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_VIEWED_CONTENT);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.CONTENT_VIEW);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.SELECT_CONTENT);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        case "stdstaminapurchase":
            // 开始结账流程 体力购买
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.INITIATED_CHECKOUT);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.SET_CHECKOUT_OPTION);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        case "stdrechargeprompt":
            // 搜索 充值提示
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_SEARCHED);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.SEARCH);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.SEARCH);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        case "stdrecharge":
            // 花费货币值 充值
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, AppEventsConstants.EVENT_NAME_SPENT_CREDITS);
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.SPENT_CREDIT);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
        // Facebook receives the literal "Subscribe" here instead of an AppEventsConstants name.
        case "stdmonthly":
            // 月卡 分享
            FacebookHelper.getInstance().evtTrackTransferred(mActivity, "Subscribe");
            evtTrackTransferredAppsFlyer(mActivity, AFInAppEventType.SHARE);
            evtTrackTransferredFirebase(mActivity, FirebaseAnalytics.Event.SHARE);
            evtTrackTransferredToutiao(mActivity, evtName);
            return true;
            
        }

        // Returning false tells evtTrack to forward the raw name itself.
        return false;
    }

    private static void evtTrackTransferredAppsFlyer(Activity mActivity, String evtName) {
        PnLog.d(TAG,"evtTrackTransferredAppsFlyer:" + evtName);
        // The repeat check runs before the hasAppflyer flag is tested, so the lookup happens even
        // when AppsFlyer is not configured.
        if (PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,evtName)) {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer>> 取消统计：" + evtName);
            return;
        }
        
        if( hasAppflyer ) {
            PnLog.d(TAG,"evtTrack AppsFlyer: " + evtName);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(mActivity, evtName, eventValue);
        }
    }

    private static void evtTrackTransferredToutiao(Activity mActivity, String evtName) {
        PnLog.d(TAG,"evtTrackTransferredToutiao:" + evtName);
        // The key here is the raw game name, such as "stdrecharge", so Toutiao's suppression is
        // tied to the same name evtTrack checks when trueOnce is set.
        if (PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,evtName)) {
            PnLog.d(TAG, "evtTrackTransferredToutiao>> 取消统计：" + evtName);
            return;
        }
        
        if( hasToutiao ) {
            PnLog.d(TAG, "evtTrack Toutiao: " + evtName);
            AppLog.onEventV3(evtName, new JSONObject());
        }
    }

    private static void evtTrackTransferredFirebase(Activity mActivity, String evtName) {
        PnLog.d(TAG,"evtTrackTransferredFirebase:" + evtName);
        // Firebase has no flag, so only this repeat check can stop the event, and it is logged
        // with null parameters.
        if (PnEventHelper.getInstance(mActivity).trackedEvent(mActivity,evtName)) {
            PnLog.d(TAG, "evtTrackTransferredFirebase>> 取消统计：" + evtName);
            return;
        }
        
        PnLog.d(TAG, "evtTrack firebase: " + evtName);
        FirebaseAnalytics.getInstance(mActivity).logEvent(evtName, null);
    }

}
