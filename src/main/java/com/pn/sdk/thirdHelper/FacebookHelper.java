/*
 * One shared helper whose single CallbackManager takes both sign-in and share callbacks; the
 * hosting activity must pass its onActivityResult here for either to fire. Sign-in asks only for
 * public_profile and hands back the access token as openid. Sharing posts one photo through the
 * share dialog. The other methods log standard or named app events with a new AppEventsLogger on
 * each call.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.utils.PnLog;

import java.util.Collections;

/**
 * Facebook sign-in, sharing and app events. The Facebook SDK is set up by its init provider before
 * the app starts; results come back through PnMainActivity.onActivityResult.
 */
public class FacebookHelper {
    private static final String TAG = "PnSDK FacebookHelper";

    private static FacebookHelper instance;

    /**
     * One manager per helper, so login and share callbacks registered in different calls share it.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public static synchronized FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    /**
     * On success the listener gets the access token as openid; a cancel gives no message.
     */
    public void login(Activity activity, final ILoginListener listener) {
        // The callback captures this call's listener; the result reaches it only through
        // onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                PnLog.d(TAG, "login onSuccess");
                // The token string, not the Facebook user id, is what the listener gets as openid.
                listener.onLoginResult(true, loginResult.getAccessToken().getToken(), "");
            }

            @Override
            public void onCancel() {
                PnLog.d(TAG, "login onCancel");
                // Failure with an empty message, so a cancel shows nothing.
                listener.onLoginResult(false, "", "");
            }

            @Override
            public void onError(FacebookException error) {
                PnLog.e(TAG, "login onError: " + error);
                listener.onLoginResult(false, "", error.getMessage());
            }
        });
        // Starts the login screen; its result comes back through onActivityResult below.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches to the login or share callback that matches the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void facebookFeedWithImage(Activity activity, Bitmap bitmap, final IFeedListener listener) {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // Share results also go through callbackManager, so they too depend on onActivityResult
        // being forwarded.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Success and cancel both pass "", matching IFeedListener; only onError gives
                // text.
                listener.onFeedResult(true, "");
            }

            @Override
            public void onCancel() {
                listener.onFeedResult(false, "");
            }

            @Override
            public void onError(FacebookException error) {
                PnLog.e(TAG, "share onError: " + error);
                listener.onFeedResult(false, error.getMessage());
            }
        });
        shareDialog.show(content);
    }

    public void completedRegistration(Activity activity) {
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }

    public void trackAccount(Activity activity, String server, int level) {
        Bundle params = new Bundle();
        params.putString("server", server);
        // The level goes in the standard level parameter and the server under a custom "server"
        // key; for server "s1" and level 12 one ACHIEVED_LEVEL event carries both.
        params.putInt(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
    }

    public void evtCompletedTutorial(Activity activity) {
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
    }

    public void evtUnlockedAchievement(Activity activity, String name) {
        Bundle params = new Bundle();
        // The achievement name goes in the standard description parameter.
        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, name);
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
    }

    public void evtTrackTransferred(Activity activity, String eventName) {
        // Logs the name as given, with no parameters.
        AppEventsLogger.newLogger(activity).logEvent(eventName);
    }
}
