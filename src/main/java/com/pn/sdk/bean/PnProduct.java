/*
 * Holds one product's id, order id and, for WeChat, its amount, plus the listener of the matching
 * payment.
 */
package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * A product being paid for outside Google Play, with the listener of its payment.
 */
public class PnProduct {
    public String mProductID;
    public String mOrderId;
    public int mAmount;
    public IWechatPaymentListener mWeixinListener;
    public IAliPaymentListener mAliListener;

    /**
     * WeChat form: mAliListener stays null.
     */
    public PnProduct(String productId, String orderId, int amount, IWechatPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mAmount = amount;
        mWeixinListener = listener;
    }

    /**
     * Alipay form: mAmount stays 0 and mWeixinListener null, so only mAliListener is set for
     * AliPayHelper to call.
     */
    public PnProduct(String productId, String orderId, IAliPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mAliListener = listener;
    }
}
