/* Stand-in for Google Play Billing (stubs/: no served version has Purchase.getSku()). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
