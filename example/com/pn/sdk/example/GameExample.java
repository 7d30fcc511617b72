package com.pn.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game's part, with Robolectric as the device: PnApplication comes up from the manifest, the
 * game's activity starts the SDK and opens the login page.
 * Run: mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PnSDK.startWithAppID(this, "demo-appid", "demo-appkey", "demo-channel", "en");
            startActivity(new Intent(this, PnMainActivity.class));
        }
    }

    @Test
    public void run() {
        // What the device does before the app starts: the SDKs' init providers.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "com.pn.sdk.firebaseinitprovider");
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.pn.sdk.FacebookInitProvider");

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("init: appid=" + PnUtils.getAppId() + " appkey=" + PnUtils.getAppKey()
                + " channel=" + PnUtils.getChannel() + " langid=" + PnUtils.getLanguage());

        Intent opened = shadowOf(game).getNextStartedActivity();
        ActivityController<PnMainActivity> sdk = Robolectric.buildActivity(PnMainActivity.class, opened).setup();
        BaseFragment page = (BaseFragment) sdk.get().getSupportFragmentManager().getFragments().get(0);
        System.out.println("PnMainActivity loaded: " + shadowOf(page.getPnWebview()).getLastLoadedUrl());
    }
}
