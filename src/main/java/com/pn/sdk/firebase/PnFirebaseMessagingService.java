/*
 * Handles Firebase Cloud Messaging: it saves each new registration token to preferences under
 * "firebaseToken" and turns incoming messages that carry a notification payload into local
 * notifications. Each notification reopens the app's launcher activity when tapped. Its icon comes
 * from manifest metadata, or from the launcher activity when that is absent. On Android O and
 * later it first makes sure the "pnsdk" channel exists. Posts use a per-process counter as the id
 * so successive messages do not replace each other.
 */
package com.pn.sdk.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;

public class PnFirebaseMessagingService extends FirebaseMessagingService {
    private final String TAG = "PnSDK PnFirebaseMessagingService";

    /**
     * Called when a new token is generated or the existing token is changed.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        PnLog.d(TAG, "Firebase token update: " + token);

        // The token is kept only in preferences; nothing is sent to a server here.
        PnSP.put("firebaseToken", token);
    }

    private void sendRegistrationToServer(String token) {
    }


    /**
     * Static, so ids keep rising across service instances in one process. It restarts at 0 in a
     * new process, where a new post can replace a notification still shown under the same id.
     */
    private static int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PnLog.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            PnLog.d(TAG, "Message Notification Body: " + body);
            sendNotification(title,body);
        }
    }

    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PnWorker.class)
                .build();
        WorkManager.getInstance(PnApplication.mPnApplication).beginWith(work).enqueue();
    }

    private void handleNow() {
        PnLog.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String title,String messageBody) {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(this.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT makes the intent usable once. FLAG_IMMUTABLE is
        // required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        int myIcon = getIconResource(pm, intent);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Channel id "pnsdk" must match the channel created below on Android O and later.
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "pnsdk")
                        .setSmallIcon(myIcon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so this runs for every message.
            NotificationChannel channel = new NotificationChannel("pnsdk",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
        // Incremented after posting, so the first notification in a process uses id 0, the next 1,
        // and so on.
        notificationId++;
    }

    /**
     * -1 marks "no icon found" and is also the default passed to getInt. Example: when the
     * manifest lacks the default_notification_icon key, getInt returns -1 and the launcher
     * activity's icon is used instead.
     */
    private int getIconResource(PackageManager pm, Intent intent) {
        int myIcon=-1;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai && null != ai.metaData) {
                myIcon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (myIcon == -1) {
            PnLog.d(TAG, "获得icon失败");
            // ResolveInfo.getIconResource falls back from the matched activity's icon to the
            // application icon when the activity defines none.
            myIcon = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).getIconResource();
            PnLog.d(TAG, "AndroidManifest中没有配置meta data，,使用AppIcon");
        }
        return myIcon;
    }
}
