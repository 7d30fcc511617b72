/*
 * Wraps a Google Play BillingClient for one activity and forwards every billing event to one
 * IBillingUpdatesListener. The constructor starts connecting at once. Each public request goes
 * through executeServiceRequest, which runs it now when connected, or else starts a connection and
 * runs it from the setup callback if setup succeeds. Purchases arrive both from queryPurchases and
 * from the client's onPurchasesUpdated callback, and are consumed later through consumeAsync.
 */
package com.pn.sdk.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pn.sdk.utils.PnLog;

import java.util.List;

/**
 * Google Play billing for one activity. Requests made before the client is connected run once
 * it is.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "PnSDK BillingManager";

    private final Activity mActivity;
    private final IBillingUpdatesListener mListener;
    private final BillingClient mBillingClient;
    /**
     * Set only by the setup and disconnect callbacks; false until a setup reports OK.
     */
    private boolean mConnected = false;

    public BillingManager(Activity activity, IBillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        // This object is registered as the purchases listener, so the results of launched flows
        // reach onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // No request waits on this first connection; it only lets the listener learn the setup
        // state early.
        startServiceConnection(null);
    }

    private void startServiceConnection(final Runnable request) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any code other than OK leaves mConnected false; the listener gets false and the
                // waiting request is dropped, not retried.
                mConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                PnLog.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                mListener.onBillingClientSetupFinished(mConnected);
                if (mConnected && request != null) {
                    request.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request will therefore reconnect before it runs.
                mConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (mConnected) {
            request.run();
        } else {
            // Each request made while disconnected calls startConnection again, with itself as the
            // request to run after setup.
            startServiceConnection(request);
        }
    }

    /**
     * Reports each unconsumed purchase, or null when there is none.
     */
    public void queryPurchases(final boolean isInitial) {
        // isInitial is passed unchanged to every callback this query makes.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Only in-app products are queried; subscriptions are not reported.
                List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                // Null and an empty list both give one null callback, so the listener hears back
                // even when nothing is owned.
                if (purchases == null || purchases.isEmpty()) {
                    mListener.onPurchaseUpdate(null, isInitial);
                    return;
                }
                for (Purchase purchase : purchases) {
                    mListener.onPurchaseUpdate(purchase, isInitial);
                }
            }
        });
    }

    public void querySkuDetailsAsync(final String skuType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                // The listener is called by the billing client, not by this class.
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                mBillingClient.launchBillingFlow(mActivity, params);
                // Called as soon as the flow is launched, before the user finishes it; the flow's
                // outcome arrives later through onPurchasesUpdated.
                mListener.launchBillingFlow();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        PnLog.d(TAG, "onPurchasesUpdated: " + code);
        // An OK code with a null list does not reach onPurchaseUpdate; it goes to onBillingStates
        // with the OK code. A user cancel gives code 1, which the listener treats as a cancel.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // isInitial is false because these purchases come from a flow just run, not from a
                // query.
                mListener.onPurchaseUpdate(purchase, false);
            }
        } else {
            mListener.onBillingStates(code);
        }
    }

    /**
     * Consumes the purchase so that it can be bought again.
     */
    public void consumeAsync(final String purchaseToken, String transactionid, String price, String currency) {
        // transactionid, price and currency are only logged; consuming needs the token alone.
        PnLog.d(TAG, "consumeAsync transactionid: " + transactionid + " price: " + price + " " + currency);
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token) {
                        // Passes the raw response code; a failed consume is not retried here.
                        mListener.onConsumeFinished(token, billingResult.getResponseCode());
                    }
                });
            }
        });
    }
}
