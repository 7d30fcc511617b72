/*
 * Bootstraps the app: it keeps the Application in a static field, sets up preferences and
 * AppsFlyer attribution, and loads pnsdk/config.json into the cache, the preferences and a parsed
 * JSON object. It then registers activity lifecycle callbacks. These callbacks keep a
 * weak-reference list of created activities for exitApp. They spot the game activity by matching
 * its class name against the stored "gameActivityName". They also count started activities to tell
 * foreground from background. Entering the foreground schedules a repeating two-minute task on a
 * static handler that re-queries purchases and, when anti-addiction applies, loads a check page in
 * an offscreen web view; going to the background cancels it.
 */
package com.pn.sdk.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.pn.sdk.api.Api;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PnApplication extends Application {
    private static final String TAG = "PnSDK PnApplication";
    /**
     * Parsed config. If the asset text is not valid JSON it stays null on first start, because the
     * exception is only printed.
     */
    public static JSONObject configJSONObject;
    private static String AF_DEV_KEY;
    public static Application mPnApplication;
    //用做中间缓存
    public static Map<String, String> tempCache = new HashMap<>();
    /**
     * Set only when an activity whose local class name equals the stored "gameActivityName"
     * preference resumes, and cleared when that activity is destroyed. While it is null the timed
     * task skips the re-purchase check.
     */
    public static Activity gameActivity = null;

    private static Handler handler = new Handler();
    private static final int time = 2 * 60 * 1000; //2分钟
    /**
     * The task reposts itself at the end of each run, so once started it repeats every two minutes
     * until onActivityStopped removes it.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PnLog.v(TAG,"执行定时任务");
            //定时任务回调查询支付状态
            if (gameActivity != null) {
                Api.onRePurchases(gameActivity);
            }
            //判断防沉迷
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查");
                // A new web view is built with the application context on each run. The JsApi
                // bridge is added before loadUrl so the page can call native code under
                // JsApi.PNSDK_NATIVE.
                PnWebView pnWebView = new PnWebView(mPnApplication);
                JsApi jsApi = new JsApi(pnWebView,null);
                pnWebView.addJavascriptInterface(jsApi, JsApi.PNSDK_NATIVE);
                pnWebView.loadUrl(JsApi.HTML_BASE_PATH + "antiaddiction.html");
            }

            handler.postDelayed(this, time);
        }
    };

    private static int startedActivityCount = 0; //当前处于started状态的Activity数量
    private static boolean isForground = false; //记录游戏是否处于前台

    /**
     * True while at least one activity sits between onStart and onStop.
     */
    private static boolean isForgroundAppValue(){
        return startedActivityCount > 0;
    }

    /**
     * Weak references do not keep activities alive. An entry whose activity was collected without
     * a destroy callback can no longer be matched by remove, so it stays until exitApp clears the
     * list.
     */
    private static ArrayList<WeakReference<Activity> > sActivity = new ArrayList<WeakReference<Activity> >();

    /**
     * Null is ignored, and no duplicate check is made; each created activity is added once through
     * onActivityCreated.
     */
    private static void add(Activity act) {
        if (act != null) {
            WeakReference<Activity> ref = new WeakReference<Activity>(act);
            sActivity.add(ref);
        }
    }

    /**
     * Removes only the first entry whose referent is act. The loop bound s is read before
     * removing, so breaking right after the removal keeps the loop from indexing past the list
     * that just shrank.
     */
    private static void remove(Activity act) {
        int s = sActivity.size();
        for (int idx = 0; idx < s; ++idx) {
            WeakReference<Activity> ref = sActivity.get(idx);
            Activity refOwner = ref.get();
            if (refOwner == act) {
                sActivity.remove(ref);
                break;
            }
        }
    }

    /**
     * Calls finish on each activity still reachable and then empties the list. finish only
     * requests destruction, so the later onActivityDestroyed calls remove on a list that is
     * already empty, which does nothing.
     */
    public static void exitApp() {
        int s = sActivity.size();
        for (int idx = 0; idx < s; ++idx) {
            WeakReference<Activity> ref = sActivity.get(idx);
            Activity refOwner = ref.get();
            if (refOwner != null) {
                PnLog.d(TAG, "exitApp finish(): " + refOwner.getLocalClassName());
                refOwner.finish();
            }
        }

        if (sActivity != null && sActivity.size() > 0) {
            sActivity.clear();
        }
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate and before initAppFlyer, which reads mPnApplication for its
        // context.
        mPnApplication = this;
        super.onCreate();

        PnSP.init();

        initAppFlyer();

        //解析pnsdk/config.json文件参数
        String configJson = PnUtils.getAssetsJson("pnsdk/config.json");
        PnLog.d(TAG,"configJson: " + configJson);
        // The same raw config text is stored three times: in tempCache under "config", and in
        // preferences under both "config" and "localConfigJson".
        tempCache.put("config", configJson);
        PnSP.put("config", configJson);
        PnSP.put("localConfigJson", configJson);
        try {
            configJSONObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Registers on this Application object, so its own lifecycle drives the counters and
        // lists.
        registerActivityLifecycleCallbacks(getLifecycleCallbacks());
    }

    /**
     * Does the same work as the instance onCreate. Use only one of the two: running both registers
     * the callbacks twice, and each start and stop then moves startedActivityCount by two.
     */
    public static void onCreate(Application application) {
        // Same sequence as the instance onCreate, but for an Application the caller owns:
        // super.onCreate is not called, and the callbacks are registered on the given application.
        PnLog.d(TAG, "api onCreate");

        mPnApplication = application;
        PnSP.init();

        initAppFlyer();

        //解析pnsdk/config.json文件参数
        String configJson = PnUtils.getAssetsJson("pnsdk/config.json");
        PnLog.d(TAG,"configJson: " + configJson);
        tempCache.put("config", configJson);
        PnSP.put("config", configJson);
        PnSP.put("localConfigJson", configJson);
        try {
            configJSONObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        application.registerActivityLifecycleCallbacks(getLifecycleCallbacks());
    }

    private static void initAppFlyer() {
        // When the key read from config is null or empty, AppsFlyer is neither initialized nor
        // started.
        AF_DEV_KEY = PnConfigParameterUtil.getConfig("appflyer");
        PnLog.d(TAG,"AF_DEV_KEY: " + AF_DEV_KEY);

        if (TextUtils.isEmpty(AF_DEV_KEY)) {
            PnLog.e(TAG, "appflyer key is empty , initAppFlyer return! ");
            return;
        }

        // The listener only logs each attribute or error message; no attribution data is stored.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.d(TAG, "error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    PnLog.d(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                PnLog.d(TAG, "error onAttributionFailure : " +      errorMessage);
            }
        };
        // init receives the key, the listener and the application context before startTracking, so
        // the listener is attached when tracking begins.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(mPnApplication);
    }

    /**
     * Each call returns a fresh callbacks object, but the counters, flag, list and handler they
     * touch are static, so every registered instance shares them.
     */
    private static ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivityCreated: " + activity.getLocalClassName());
                add(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivityStarted: " + activity.getLocalClassName());

                //防沉迷相关检查
                startedActivityCount++;
                if (!isForground) {
                    //表示游戏从后台返回到前台
                    isForground = true;
                    PnLog.i(TAG, "app into forground ");
                    if (handler != null) {
                        handler.postDelayed(runnable, time);
                    }
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivityResumed: " + activity.getLocalClassName());

                // Matched by local class name on every resume, so a new instance of that class
                // replaces the old reference.
                if(activity.getLocalClassName().equals(PnSP.get("gameActivityName",""))){
                    gameActivity = activity;
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivityPaused: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivityStopped: " + activity.getLocalClassName());

                //防沉迷相关检查
                startedActivityCount--;
                if (!isForgroundAppValue()) {
                    //表示游戏从前台退到后台
                    isForground = false;
                    PnLog.e(TAG, "app into background ");
                    if (handler != null) {
                        handler.removeCallbacks(runnable); //防沉迷相关检查
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivitySaveInstanceState: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                PnLog.d(TAG, "Lifecycle: ");
                PnLog.v(TAG,"onActivityDestroyed: " + activity.getLocalClassName());

                remove(activity);
                // Clearing the field here stops the timed task from passing a destroyed activity
                // to Api.onRePurchases.
                if (activity == gameActivity) {
                    gameActivity = null;
                }
            }
        };
    }

}
