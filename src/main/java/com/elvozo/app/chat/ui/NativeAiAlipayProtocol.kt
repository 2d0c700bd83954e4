/*
 * Checks that a JSON session holds a well-formed Alipay app order string and returns that string
 * unchanged, throwing on any failed check.
 */
package com.elvozo.app.chat.ui

import java.net.URLDecoder
import org.json.JSONObject

object NativeAiAlipayProtocol {
    // Validates an Alipay app payment session and returns its raw order string.
    fun orderString(session: JSONObject): String {
        require(session.optString("mode") == "ALIPAY_APP") { "" }
        val orderText = session.getString("orderString")
        require(orderText.length in 100..24_000) { "" }
        // Duplicate keys are rejected rather than overwritten.
        val params = LinkedHashMap<String, String>()
        for (part in orderText.split('&')) {
            // limit = 2 keeps later '=' in the value, so "a=b=c" yields key "a", value "b=c";
            // parts without '=' fail.
            val pair = part.split('=', limit = 2)
            require(pair.size == 2 && pair[0] !in params) { "" }
            params[pair[0]] = URLDecoder.decode(pair[1], "UTF-8")
        }
        require(params["method"] == "alipay.trade.app.pay" && params["sign_type"] == "RSA2" && (params["app_id"] ?: "").matches(Regex("")) && !params["sign"].isNullOrBlank()) { "" }
        // A missing biz_content throws NoSuchElementException rather than
        // IllegalArgumentException.
        val content = JSONObject(params.getValue("biz_content"))
        require(content.optString("product_code") == "QUICK_MSECURITY_PAY" && content.optString("out_trade_no").matches(Regex(""))) { "" }
        // Returns the encoded text, not the decoded map, so the signed bytes stay as received.
        return orderText
    }
}
