package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface IBillingUpdatesListener {
    void onBillingClientSetupFinished(boolean state);

    /**
     * A purchase that is paid and not consumed; null when a query found none.
     */
    void onPurchaseUpdate(Purchase purchase, boolean isInitial);

    void launchBillingFlow();

    void onConsumeFinished(String token, int result);

    /**
     * A purchase flow that ended without a purchase: 1 is a cancel, other codes are errors.
     */
    void onBillingStates(int code);
}
