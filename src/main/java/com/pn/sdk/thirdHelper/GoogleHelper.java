/*
 * Google sign-in with the default options. signIn stores the listener in a static field and starts
 * the sign-in activity; onActivityResult, fed by the hosting activity, reports the account id or
 * the failure to that listener. Results with any other request code are ignored, so every activity
 * result can be passed in.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.pn.sdk.utils.PnLog;

/**
 * Google sign-in. The result comes back through PnMainActivity.onActivityResult.
 */
public class GoogleHelper {
    private static final String TAG = "PnSDK GoogleHelper";

    public static final int RC_SIGN_IN = 9001;

    /**
     * Only the last signIn's listener is kept; a second signIn before the first result replaces
     * it.
     */
    private static ILoginListener loginListener;

    private static GoogleSignInClient getClient(Activity activity) {
        // No id token or email is requested, so the account id is the value given as openid.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        return GoogleSignIn.getClient(activity, options);
    }

    public static void signIn(Activity activity, ILoginListener listener) {
        loginListener = listener;
        activity.startActivityForResult(getClient(activity).getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Nothing waits for the sign-out to complete.
     */
    public static void signOut(Activity activity) {
        getClient(activity).signOut();
    }

    /**
     * Tells the listener of the last signIn the account id, or why there is none.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException for a failed or cancelled sign-in; the catch turns its
            // status code into the message.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            loginListener.onLoginResult(true, account.getId(), "");
        } catch (ApiException e) {
            PnLog.e(TAG, "google sign in failed: " + e.getStatusCode());
            loginListener.onLoginResult(false, "", GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
        }
    }
}
