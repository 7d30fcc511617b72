package com.pn.sdk.ali;

public interface IAliPaymentListener {
    void onPaymentSuccess();

    /**
     * The payment did not succeed: cancelled or failed.
     */
    void onCancel();
}
