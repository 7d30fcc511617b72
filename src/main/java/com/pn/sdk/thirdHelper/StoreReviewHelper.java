/*
 * Opens this app's store listing through a market: link and, when no app handles that link,
 * through the Play Store web page for the same package.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pn.sdk.utils.PnLog;

public class StoreReviewHelper {
    private static final String TAG = "PnSDK StoreReviewHelper";

    /**
     * Opens this app's listing in the store app, or on the store's web site without one.
     */
    public static void openStoreReview(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            PnLog.d(TAG, "no store app: " + e);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
