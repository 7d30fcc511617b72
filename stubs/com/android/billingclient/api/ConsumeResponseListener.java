/* Stand-in for Google Play Billing (stubs/: no served version has Purchase.getSku()). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
