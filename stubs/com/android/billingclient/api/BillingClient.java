/* Stand-in for Google Play Billing (stubs/: no served version has Purchase.getSku()). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A store with nothing for sale and nothing bought: it answers unpaid. Only a test's own call puts
 * a product or a purchase in {@link #products} / {@link #purchases}, or makes a purchase flow end
 * with {@link #purchaseFlowResponse}; left null, a purchase flow never completes.
 */
public class BillingClient {
    public static final List<SkuDetails> products = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();
    public static Integer purchaseFlowResponse;

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The real build() refuses a builder that has no listener or did not enable pending
         * purchases; this one builds either way.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers OK at once on the caller's thread; the real client binds to the Play Store
        // service and reports later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : products) {
            if (params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Shows no purchase screen, unlike the real client, which opens Google Play's purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Integer response = purchaseFlowResponse;
        if (response != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(new BillingResult(response), null);
                }
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
    }
}
