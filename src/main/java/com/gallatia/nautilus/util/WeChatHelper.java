/*
 * Builds WeChat SDK requests and sends each through a newly created API object. Login and bind
 * both send a userinfo auth request that differs only in state, while pay fills a PayReq from
 * order data. Replies arrive later in the entry activities, not here.
 */
package com.gallatia.nautilus.util;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obratec.share.library.util.ShareConfig;

/**
 * 微信登录、绑定与支付请求。结果由 wxapi.WXEntryActivity（登录、绑定，按 state 区分）
 * 和 wxapi.WXPayEntryActivity（支付）接收。
 */
public class WeChatHelper {

    /**
     * 商户号。支付下单接口不返回商户号，这里与 App ID 一样在客户端配置。
     */
    private static final String PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";

    /**
     * 微信授权登录
     */
    public static void sendLoginRequest(Activity activity) {
        sendAuthRequest(activity, "wechat_sdk_login");
    }

    /**
     * 绑定微信
     */
    public static void sendBindRequest(Activity activity) {
        sendAuthRequest(activity, "wechat_sdk_bind");
    }

    /**
     * 微信支付，参数为下单接口（userRecharge）返回的数据
     */
    public static void pay(Activity activity, String prepayId, String nonceStr, String timestamp,
                           String packageValue, String paySign, String extData) {
        PayReq req = new PayReq();
        req.appId = ShareConfig.WECHAT_APP_ID;
        req.partnerId = PARTNER_ID;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timestamp;
        req.packageValue = packageValue;
        req.sign = paySign;
        req.extData = extData;
        // The boolean from sendReq is ignored, so the caller gets no feedback when the request is
        // not dispatched.
        createApi(activity).sendReq(req);
    }

    private static void sendAuthRequest(Activity activity, String state) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        createApi(activity).sendReq(req);
    }

    private static IWXAPI createApi(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, ShareConfig.WECHAT_APP_ID, false);
        // Registers the app id on every call, because each request builds a new IWXAPI instance.
        api.registerApp(ShareConfig.WECHAT_APP_ID);
        return api;
    }
}
