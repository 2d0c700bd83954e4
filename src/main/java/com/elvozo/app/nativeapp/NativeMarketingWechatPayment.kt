/*
 * Validates a JSON set of WeChat payment parameters and, only if every check passes, hands them to
 * the installed WeChat app as a PayReq. Failed require calls throw IllegalArgumentException and
 * failed check calls throw IllegalStateException, each carrying a user-facing Chinese message, and
 * getString throws JSONException when a key is absent, so callers must catch all three.
 */
package com.elvozo.app.nativeapp

import android.content.Context

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

internal object NativeMarketingWechatPayment {
    fun launch(context: Context, parameters: JSONObject) {
        // The app id and package must equal these fixed values before any other field is read, so
        // a mismatched configuration fails first.
        require(parameters.getString("appid") == "YOUR_WECHAT_APP_ID") { "微信支付应用配置不一致，请联系客服" }
        require(parameters.getString("package") == "Sign=WXPay") { "微信支付参数无效" }
        val request = PayReq().apply {
            appId = parameters.getString("appid")
            partnerId = parameters.getString("partnerid")
            prepayId = parameters.getString("prepayid")
            packageValue = parameters.getString("package")
            nonceStr = parameters.getString("noncestr")
            timeStamp = parameters.getString("timestamp")
            sign = parameters.getString("sign")
        }
        // partnerid must be all digits and non-empty, so "12a" or "" both fail.
        require(request.partnerId.matches(Regex("^[0-9]+$")) && request.prepayId.isNotBlank() &&
            request.nonceStr.isNotBlank() && request.sign.isNotBlank()) { "微信支付参数已过期，请重新点击付款" }
        val timestamp = request.timeStamp.toLongOrNull()
                ?: throw IllegalArgumentException("微信支付参数已过期，请重新点击付款")
        // The timestamp is in seconds and must be within 300 seconds of the device clock in either
        // direction. A value 299 seconds old passes, and one 300 seconds old fails.
        require(Math.abs(System.currentTimeMillis() / 1_000 - timestamp) < 300) {
            "微信支付参数已过期，请重新点击付款"
        }
        val api = WXAPIFactory.createWXAPI(context, request.appId, true)
        // The steps run in this order, and each runs only if the previous one returned true,
        // because check throws on false.
        check(api.registerApp(request.appId)) { "微信支付应用注册失败" }
        check(api.isWXAppInstalled) { "请先安装微信，再到原任务继续付款" }
        check(api.sendReq(request)) { "未能打开微信，请到原任务重试付款" }
    }
}
