/*
 * Starts an Alipay payment on a new thread and reports the outcome to the product's Alipay
 * listener. Only a resultStatus of "9000" counts as success; every other status goes to onCancel.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.utils.PnLog;

import java.util.Map;

public class AliPayHelper {
    private static final String TAG = "PnSDK AliPayHelper";
    private static final String STATUS_SUCCESS = "9000";

    /**
     * Pays with the Alipay app or page, off the main thread, and tells the product's listener.
     */
    public static void aliPay(final Activity activity, final String orderInfo, final PnProduct product) {
        // payV2 blocks until the payment ends, so it runs off the main thread; the listener is
        // therefore called on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                String status = result.get("resultStatus");
                PnLog.d(TAG, "aliPay resultStatus: " + status + " memo: " + result.get("memo"));
                // TextUtils.equals accepts a null status, which then counts as a cancel.
                if (TextUtils.equals(status, STATUS_SUCCESS)) {
                    product.mAliListener.onPaymentSuccess();
                } else {
                    product.mAliListener.onCancel();
                }
            }
        }).start();
    }
}
