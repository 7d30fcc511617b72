/*
 * Wraps the WeChat Open SDK for app login and in-app payment. regToWx must run first: it creates
 * the shared static api that every other method checks, and they stop early while it is null.
 * requestWxLogin and sendPayReq each store their caller's listener in a public static field,
 * replacing any earlier one, and then hand a request to WeChat without waiting for a result.
 */
package com.pn.sdk.wechat;

import android.content.Context;
import android.text.TextUtils;

import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatHelper {

    private final static String TAG = "SDK WechatHelper";

    public static final String  TYPE_LOGIN   = "login";
    public static final String TYPE_BIND    = "bind";

    /**
     * Listener of the latest login request; it is only replaced once the api and install checks in
     * requestWxLogin pass.
     */
    public static ILoginListener wechatLoginListener ;
    /**
     * Taken from the product on every sendPayReq call that finds the api set, even when WeChat
     * then turns out not to be installed.
     */
    public static IWechatPaymentListener mWechatPayResultListener ;

    /**
     * Null until regToWx runs; each later regToWx call replaces it with a new instance.
     */
    private static IWXAPI api ;

    public static String getAppId(){

        PnLog.v(TAG , "**--getAppId()--**");

        // The app id comes from the "wx_appid" config entry; a missing or empty entry makes this
        // method return an empty string.
        String wx_appId = PnConfigParameterUtil.getConfig("wx_appid");

        if(TextUtils.isEmpty(wx_appId)){
            PnLog.e(TAG , "getAppId()>> not config wx appId , please check! return empty!");
            return "";
        }else{
            PnLog.i_permission(TAG , "appId :" + wx_appId);
            return wx_appId ;
        }
    }

    public static void regToWx(Context context){

        PnLog.v(TAG , "**--regToWx()--**");

        // An empty id from getAppId is passed on unchanged to createWXAPI and registerApp.
        String appId = getAppId();

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, appId , false);

        // 将应用的appId注册到微信
        PnLog.d(TAG , "registerApp appId: " + appId);
        api.registerApp(appId);

    }

    /**
     * 向微信请求登录授权
     */
    public static void requestWxLogin(String url , ILoginListener listener){

        PnLog.v(TAG , "**--requestWxLogin()--**");

        // Without an earlier regToWx call this returns silently, and the listener is neither
        // stored nor called.
        if(api == null){
            PnLog.d(TAG , "requestWxLogin()>> api is null , return!");
            return ;
        }

        if(!api.isWXAppInstalled()){

            PnLog.d(TAG , "WXApp not installed , return!!");
            PnMessage.showMessage("微信未安装!");
            return ;
        }

        wechatLoginListener = listener;

        PnLog.d(TAG , "实例化 SendAuth.Req");
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat's auth response returns the state value, so the caller's url travels through the
        // round trip.
        req.state = url;
        // 向微信发送登录请求
        boolean reqResult = api.sendReq(req);
        PnLog.d(TAG , "requestWxLogin()>> reqResult: " + reqResult);
    }

    public static void sendPayReq(String payParam, PnProduct product){

        PnLog.v(TAG , "**--sendPayReq--**");

        if(api == null){
            PnLog.d(TAG , "sendPayReq()>> api is null , return!");
            return ;
        }

        // Stored before the install check so that onInstalled(false) can reach the caller.
        mWechatPayResultListener = product.mWeixinListener;
        if(!api.isWXAppInstalled()){
            if (mWechatPayResultListener != null) {
                PnLog.d(TAG , "WXApp not installed , notity!");
                mWechatPayResultListener.onInstalled(false);
            }

            PnLog.d(TAG , "WXApp not installed , return!");
            return ;
        }

        PayReq payReq = new PayReq();

        try {
            // Each key is copied only when present; a missing "package" gets the default
            // "Sign=WXPay". A parse error stops the copying, and the request is still sent with
            // whatever fields were set.
            JSONObject payJSON = new JSONObject(payParam);
            if (payJSON.has("appid")){
                payReq.appId = payJSON.getString("appid");
            }
            if (payJSON.has("partnerid")){
                payReq.partnerId = payJSON.getString("partnerid");
            }
            if (payJSON.has("prepayid")){
                payReq.prepayId = payJSON.getString("prepayid");
            }
            if (payJSON.has("package")){
                payReq.packageValue = payJSON.getString("package");
            }else{
                payReq.packageValue = "Sign=WXPay";
            }
            if (payJSON.has("noncestr")){
                payReq.nonceStr = payJSON.getString("noncestr");
            }
            if (payJSON.has("timestamp")){
                payReq.timeStamp = payJSON.getString("timestamp");
            }
            if (payJSON.has("sign")){
                payReq.sign = payJSON.getString("sign");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Builds extData as a JSON object such as {"productid":…,"orderid":…,"amount":…} from the
        // product, attached to the payment request.
        JSONObject extDataJson = new JSONObject();
        try {
            extDataJson.put("productid", product.mProductID);
            extDataJson.put("orderid", product.mOrderId);
            extDataJson.put("amount", product.mAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        payReq.extData = extDataJson.toString();// optional
        PnLog.d(TAG , "sendPayReq()>> extData: " + payReq.extData);
        // 调用api接口，发送数据到微信
        api.sendReq(payReq);
        PnLog.d(TAG , "sendPayReq()>> end ");
    }

    //是否安装微信
    public static boolean isWXAppInstalled(){

        // A null api reports false, the same as a missing WeChat app.
        if(api == null){
            PnLog.d(TAG , "api is null ,return false");
            return false ;
        }

        return api.isWXAppInstalled();
    }

}
