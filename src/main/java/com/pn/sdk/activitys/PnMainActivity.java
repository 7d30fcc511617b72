/*
 * Hosts one web-based SDK screen per launch, chosen from the "type" extra of the starting intent:
 * payment, user center or bug report, store review, provider login request, or the login page when
 * the type is missing or unknown. Each branch builds a Bundle holding a page URL under
 * JsApi.HTML_BASE_PATH plus the intent extras that page needs, and hands it to
 * SingleFragmentManager to show in the frame layout. Only the login path listens for the passport
 * broadcast and fills in account data after sign-in. Back presses go first to the topmost
 * fragment's web view history, and only then to an exit confirmation or to finishing the activity.
 */
package com.pn.sdk.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.fragment.PnPaymentFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.List;

public class PnMainActivity extends BaseActivity {

    private final String TAG = "PnSDK PnMainActivity";

    /**
     * Values of the "type" extra that onCreate matches, which the Api launchers put into the
     * intent; userCenter and bugReport both open the navigate page, which also receives the type
     * string in its bundle.
     */
    public static final String TYPE_PAYMENT = "payment";
    public static final String TYPE_USERCENTER = "userCenter";
    public static final String TYPE_BUGREPORT = "bugReport";
    public static final String TYPE_STOREREVIEW = "storereview";
    public static final String TYPE_REQUEST_LOGIN = "requestLogin";

    /**
     * Set only by registBroadcast, so it stays null on every non-login path and onDestroy then
     * skips unregistering.
     */
    private BroadcastReceiver mBroadcastReceiver;
    FrameLayout frameLayout;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pn_activity_main);

        frameLayout = findViewById(R.id.frameLayout);

        Intent intent = getIntent();
        // A null intent, or a type matching none of the constants, falls through to the login
        // page; each matched branch returns at once, so the passport receiver below is never
        // registered for those screens.
        if (intent != null) {
            String type = intent.getStringExtra("type");
            if (TextUtils.equals(type, TYPE_PAYMENT)) {
                initPaymentFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_USERCENTER) || TextUtils.equals(type, TYPE_BUGREPORT)) {
                initNavigateFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_STOREREVIEW)) {
                initStorereviewFragment();
                return;
            } else if (TextUtils.equals(type, TYPE_REQUEST_LOGIN)) {
                requestLoginFragment();
                return;
            }
        }
        initLoginFragment();

        //注册登录广播
        registBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "PnSDKPassportNotification")) {
                    //登录成功，填入账号信息
                    if (PnSDK.getAccountInfo() != null) {
                        DataHelper.didSignIn(PnMainActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Stores the receiver before registering it so that onDestroy can unregister the same
     * instance; it is registered on this activity and lives only as long as the activity does.
     */
    private void registBroadcast(BroadcastReceiver broadcastReceiver) {
        this.mBroadcastReceiver = broadcastReceiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction("PnSDKPassportNotification");
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to both helpers without checking the request code, so Google and
        // Facebook sign-in flows started from this activity get their results here.
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void initPaymentFragment() {
        Bundle bundle = new Bundle();
        // The four extras are copied under the same keys that Api.payment wrote them with; a
        // missing extra becomes a null string in the bundle.
        bundle.putString("url", JsApi.HTML_BASE_PATH + "delivery.html");
        Intent intent = getIntent();
        bundle.putString("product", intent.getStringExtra("product"));
        bundle.putString("srvid", intent.getStringExtra("srvid"));
        bundle.putString("nonce", intent.getStringExtra("nonce"));
        bundle.putString("extra", intent.getStringExtra("extra"));

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnPaymentFragment.class, bundle);
    }

    private void initStorereviewFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", JsApi.HTML_BASE_PATH + "storereview.html");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnStorereviewFragment.class, bundle);

    }

    private void initNavigateFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", JsApi.HTML_BASE_PATH + "navigate.html");
        Intent intent = getIntent();

        // Both user center and bug report launches reach this method, so the type extra is what
        // tells the two apart in the bundle.
        bundle.putString("type", intent.getStringExtra("type"));
        bundle.putString("srvid", intent.getStringExtra("srvid"));
        bundle.putString("nickname", intent.getStringExtra("nickname"));
        bundle.putString("version", intent.getStringExtra("version"));
        bundle.putString("extra", intent.getStringExtra("extra"));

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnNavigateFragment.class, bundle);
    }

    private void initLoginFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("url", JsApi.HTML_BASE_PATH + "main.html");

        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnLoginFragment.class, bundle);
    }

    private void requestLoginFragment() {
        PnLog.v(TAG, "requestLoginFragment");
        Bundle bundle = new Bundle();
        // The provider and openid extras come from Api.requestLogin.
        bundle.putString("url", JsApi.HTML_BASE_PATH + "android_provider.html");
        Intent intent = getIntent();
        bundle.putString("provider",intent.getStringExtra("provider"));
        bundle.putString("openid",intent.getStringExtra("openid"));
        SingleFragmentManager singleFragmentManager = new SingleFragmentManager(frameLayout, getSupportFragmentManager());
        singleFragmentManager.show(PnRequestLoginFragment.class, bundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PnLog.d(TAG, "--onKeyDown--1--");

        // Only the down event of the back key is handled here; the fragment last in getFragments
        // is treated as the one on screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            FragmentManager fmManager = PnMainActivity.this.getSupportFragmentManager();
            List<Fragment> fragments = fmManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                Fragment currentFragment = fragments.get(fragments.size() - 1);
                if (currentFragment != null && currentFragment.isVisible() && currentFragment instanceof BaseFragment) {
                    // A waiting screen never navigates back; it always asks whether to quit.
                    if (TextUtils.equals(currentFragment.getClass().getName(), PnWaitFragment.class.getName())) {
                        showExitDialog();
                        return true;
                    }
                    PnLog.d(TAG, "onKeyDown: currentFragment: " + currentFragment.getClass().getName());
                    // A login page whose close control is hidden asks to quit before its web
                    // history is checked, so back never walks the login page through its history.
                    if (TextUtils.equals(currentFragment.getClass().getName(), PnLoginFragment.class.getName()) && ((BaseFragment) currentFragment).isHiddenClose()) {
                        showExitDialog();
                        return true;
                    }
                    BaseFragment currentBaseFragment = (BaseFragment) currentFragment;
                    PnWebView pnWebView = currentBaseFragment.getPnWebview();
                    // A page with web history goes back one page, and that consumes the press.
                    if (pnWebView.canGoBack()) {
                        PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebView.canGoBackOrForward(-1));
                        pnWebView.goBack();
                        PnLog.d(TAG, "pnWebView canGoBackOrForward(-1): " + pnWebView.canGoBackOrForward(-1));
                        return true;
                    }
                    // With no web history left, any other page whose close control is hidden also
                    // asks to quit instead of closing.
                    if (currentBaseFragment.isHiddenClose()) {
                        showExitDialog();
                        return true;
                    }
                    // Finishes when this is the last back stack entry or the only fragment;
                    // otherwise the press falls through to the default handling below.
                    if (fmManager.getBackStackEntryCount() == 1 || fragments.size() == 1) {
                        finish();
                    }
                }
                // A top fragment that is not a BaseFragment and is not visible closes its host
                // activity.
                if (!(currentFragment instanceof BaseFragment) && !currentFragment.isVisible()) {
                    currentFragment.getActivity().finish();
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Cancel only logs and leaves the dialog to close; OK finishes this activity and then calls
     * PnUtils.exit, and all three texts come from translation keys.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(PnUtils.getTextTranslate("QUIT_CONFIRM_CONTENT"))
                .setNegativeButton(PnUtils.getTextTranslate("CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PnLog.d(TAG, "不退出游戏");
                    }
                }).setPositiveButton(PnUtils.getTextTranslate("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                PnUtils.exit(PnMainActivity.this);
            }
        }).create().show();
    }
}
