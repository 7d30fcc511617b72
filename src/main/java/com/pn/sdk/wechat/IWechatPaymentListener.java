/*
 * Callbacks a weixin payment reports through: success, error, cancel and whether installed.
 */
package com.pn.sdk.wechat;

public interface IWechatPaymentListener {
    void onPaymentSuccess(String message);

    void onError();

    void onCancel();

    void onInstalled(boolean installed);
}
