/*
 * Static helpers that read app, device and user settings through the application context in
 * PnApplication.mPnApplication, the stored values in PnSP, and the config read by
 * PnConfigParameterUtil. Two pieces of state are kept between calls. The first is deviceId, which
 * initDeviceId sets and getDeviceId reads, so getDeviceId gives "" until initDeviceId has run. The
 * second is a weak handle on the activity a provider sign-in started from, set by addSignActivity
 * and consumed by finshSignActivity. Translation lookup depends on a "translateContent" JSON
 * string already being stored; without it every key maps to itself.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.pn.sdk.application.PnApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class PnUtils {
    private static final String TAG = "PnSDK PnUtils";

    /**
     * Null until initDeviceId runs; getDeviceId turns that null into "".
     */
    private static String deviceId;
    /**
     * Weak, so holding the sign-in activity here does not keep it from being collected after it is
     * destroyed.
     */
    private static WeakReference<Activity> signActivity;

    /**
     * If PnApplication.mPnApplication is still null, every helper that calls this throws
     * NullPointerException.
     */
    private static Context context() {
        return PnApplication.mPnApplication;
    }

    /**
     * The text of an asset, "" when it cannot be read.
     */
    public static String getAssetsJson(String path) {
        // try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream in = context().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered in 4096-byte chunks until read returns -1 and are decoded only
            // once all are in. A UTF-8 character split across two chunks is therefore still
            // decoded correctly.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PnLog.e(TAG, "getAssetsJson " + path + ": " + e);
            return "";
        }
    }

    /**
     * The device id is the ANDROID_ID, or this install's guid where the system gives none.
     */
    public static void initDeviceId(IDeviceIdListener listener) {
        // ANDROID_ID can be null or empty; either case falls back to the persisted guid.
        String androidId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = TextUtils.isEmpty(androidId) ? getGuid() : androidId;
        // The listener is called synchronously, on the caller's thread, before this method
        // returns.
        listener.onDeviceId(deviceId);
    }

    public static String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getAppId() {
        // The cast assumes the value was stored as a String; each of these getters gives "" until
        // something has put the key.
        return (String) PnSP.get("appid", "");
    }

    public static String getAppKey() {
        return (String) PnSP.get("appkey", "");
    }

    public static String getChannel() {
        return (String) PnSP.get("channel", "");
    }

    public static String getLanguage() {
        return (String) PnSP.get("langid", "");
    }

    /**
     * Made once and kept, so it stays the same for this install.
     */
    public static String getGuid() {
        // The first call makes a random UUID and persists it, and later calls read the same value
        // back. It changes only if the stored preferences are cleared.
        String guid = (String) PnSP.get("guid", "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PnSP.put("guid", guid);
        }
        return guid;
    }

    public static String getPackageName() {
        return context().getPackageName();
    }

    public static String getAppName() {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    /**
     * Returns null when the package manager cannot find this package, so callers must null-check.
     */
    private static PackageInfo getPackageInfo(int flags) {
        try {
            return context().getPackageManager().getPackageInfo(getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            PnLog.e(TAG, "getPackageInfo: " + e);
            return null;
        }
    }

    public static String getVersion() {
        PackageInfo info = getPackageInfo(0);
        // versionName may be null even when the info exists; both cases give "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo(0);
        // Gives 0 when the package info could not be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The screen resolution, width*height in pixels.
     */
    public static String getFbl() {
        // The values are the display's current width and height, e.g. "1080*2340".
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getSyslang() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The base64 SHA-1 of the app's signing certificate (Facebook's key hash), "" when unsigned.
     */
    public static String getHashKey() {
        PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
        // Returns "" for a missing info, a null array or an empty array. Only the first signature
        // is hashed.
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        try {
            // The JCA name "SHA" resolves to SHA-1. NO_WRAP keeps the base64 result on one line,
            // with no trailing newline.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            PnLog.e(TAG, "getHashKey: " + e);
            return "";
        }
    }

    public static String getFirebaseToken() {
        return (String) PnSP.get("firebaseToken", "");
    }

    public static boolean fcmEnabled() {
        // Reflects the user's notification switch for this app, not whether a push token exists.
        return NotificationManagerCompat.from(context()).areNotificationsEnabled();
    }

    /**
     * Whether config.json's "providers" list names this sign-in provider.
     */
    public static boolean containProvider(String name) {
        try {
            // A value that does not parse as a JSON array is logged and counts as not listing the
            // provider. Matching is exact and case-sensitive.
            JSONArray providers = new JSONArray(PnConfigParameterUtil.getConfig("providers"));
            for (int i = 0; i < providers.length(); i++) {
                if (TextUtils.equals(providers.optString(i), name)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            PnLog.e(TAG, "config.json providers: " + e);
        }
        return false;
    }

    public static boolean isAntiaddiction() {
        // Only "true", in any letter case, gives true; an absent or any other value gives false.
        return Boolean.parseBoolean(PnConfigParameterUtil.getConfig("antiaddiction"));
    }

    public static String getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Every orientation other than landscape, including undefined, is reported as "portrait".
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static boolean isJSONObject(String text) {
        // null and "" are rejected before parsing. After that, only text that parses as a JSON
        // object counts, so "{}" passes and "[]" does not.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static String getTextTranslate(String key) {
        // With no args, placeholders stay as written, e.g. "NO {0}" comes back unchanged when it
        // has no translation.
        return getTextTranslate(key, new String[0]);
    }

    /**
     * The text for key from the translations the pages stored ("tranlates"), the key itself when
     * there is none; {0}, {1}... are replaced by args.
     */
    public static String getTextTranslate(String key, String[] args) {
        // Starts from the key so that every failure path below still returns the key itself.
        String text = key;
        try {
            // When nothing is stored, the "" default makes new JSONObject throw, and text stays as
            // the key. optString falls back to the key when the stored object lacks it.
            text = new JSONObject((String) PnSP.get("translateContent", "")).optString(key, key);
        } catch (JSONException e) {
            PnLog.d(TAG, "no translations: " + e);
        }
        // Each {i} is replaced everywhere it appears, e.g. "Hi {0}-{1}" with ["a","b"] becomes "Hi
        // a-b".
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }

    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        // Walks down the chain of ContextWrapper base contexts until it reaches an Activity.
        // Returns null once the chain ends at a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The activity a provider sign-in started from; finshSignActivity closes it once the provider
     * has authorised.
     */
    public static void addSignActivity(Activity activity) {
        // Only one activity is tracked; a later call replaces the earlier reference.
        signActivity = new WeakReference<>(activity);
    }

    public static void finshSignActivity() {
        // The referent may already have been collected, so get() can return null here.
        Activity activity = signActivity == null ? null : signActivity.get();
        if (activity != null) {
            activity.finish();
        }
        // Cleared either way, so a second call finishes nothing.
        signActivity = null;
    }

    /**
     * Finishes every activity, then ends the process.
     */
    public static void exit(Activity activity) {
        PnApplication.exitApp();
        // Killing this process's own pid ends it, so the activities must be told to finish first.
        Process.killProcess(Process.myPid());
    }
}
