/*
 * Opens the system settings page for this app's notifications from the application context.
 * Android 8 and later have a per-app notification screen; older versions get the general app
 * details screen instead.
 */
package com.pn.sdk.firebase;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.pn.sdk.application.PnApplication;

public class FirebaseHelper {

    /**
     * Opens this app's notification settings (its app details before Android 8).
     */
    public static void goNotifactionSetting() {
        String packageName = PnApplication.mPnApplication.getPackageName();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        }
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PnApplication.mPnApplication.startActivity(intent);
    }
}
