/*
 * Checks an Alipay app-payment order string before it is handed to the payment SDK. The string is
 * split into key/value pairs, the method, signing type, app id and signature are checked, and then
 * the nested business JSON is checked. Any failed check throws IllegalArgumentException.
 */
package com.elvozo.app.nativeapp

import java.net.URLDecoder

import org.json.JSONObject

object NativeMarketingAlipayProtocol {
    /** Returns the order string unchanged after validating its payment parameters. */
    fun orderString(session: JSONObject): String {
        require(session.optString("mode") == "ALIPAY_APP") { "" }
        val orderString = session.getString("orderString")
        // Strings outside 100 to 24000 characters are rejected before any parsing.
        require(orderString.length in 100..24000) { "" }
        val parameters = buildMap {
            orderString.split('&').forEach { pair ->
                val key = pair.split('=', limit = 2)
                // Inside buildMap, this is the map being filled, so a pair without '=' or a
                // repeated key fails here.
                require(key.size == 2 && key[0] !in this) { "" }
                // Values are URL-decoded only for checking; the undecoded string is what gets
                // returned.
                put(key[0], URLDecoder.decode(key[1], "UTF-8"))
            }
        }
        require(
            parameters["method"] == "alipay.trade.app.pay" &&
                parameters["sign_type"] == "RSA2" &&
                Regex("").matches(parameters["app_id"].orEmpty()) &&
                !parameters["sign"].isNullOrBlank()
        ) { "" }
        // getValue throws if biz_content is missing, and JSONObject throws if it is not valid
        // JSON.
        val business = JSONObject(parameters.getValue("biz_content"))
        require(
            business.optString("product_code") == "QUICK_MSECURITY_PAY" &&
                Regex("").matches(business.optString("out_trade_no"))
        ) { "支付宝制作交易参数无效" }
        return orderString
    }
}
