/*
 * Parses an account orders response into NativeAccountOrders. unwrap requires a JSON object and
 * steps into its data field when one is present, parse requires an orders array, and orders
 * converts each valid item. A response that is not an object, or one without an orders array,
 * raises a DECODE NativeApiException.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeAccountOrdersData {
    fun parse(response: NativeHttpResponse): NativeAccountOrders {
        val data = unwrap(response.json)
        val array = data.optJSONArray("orders") ?: throw NativeApiException(
            NativeErrorState(
                NativeErrorKind.DECODE,
                "INVALID_ACCOUNT_ORDERS_RESPONSE",
                "订单接口缺少订单列表",
            ),
        )
        val orders = array.orders()
        // total never falls below the number of parsed orders: a reported total of 3 with 5 valid
        // orders becomes 5, and a missing total defaults to 5.
        return NativeAccountOrders(
            items = orders,
            total = data.optLong("total", orders.size.toLong()).coerceAtLeast(orders.size.toLong()),
            limited = data.optBoolean("limited", false),
        )
    }

    private fun JSONArray.orders(): List<NativeAccountOrder> =
        (0 until length()).mapNotNull { index ->
            val item = optJSONObject(index) ?: return@mapNotNull null
            val id = item.optLong("id", 0L)
            val productId = item.optLong("productId", 0L)
            // Items lacking a positive id or productId are dropped. Items that remain get a title
            // fallback built from the product id, and negative prices are clamped to 0.
            if (id <= 0L || productId <= 0L) return@mapNotNull null
            NativeAccountOrder(
                id = id,
                productId = productId,
                title = item.optString("title").ifBlank { "订单内容 #$productId" },
                productType = item.optString("productType", "unknown"),
                priceCoins = item.optInt("priceCoins", 0).coerceAtLeast(0),
                status = item.optString("status", "unknown"),
                createdAt = item.optString("createdAt"),
            )
        }

    private fun unwrap(value: Any?): JSONObject {
        val root = value as? JSONObject ?: throw NativeApiException(
            NativeErrorState(
                NativeErrorKind.DECODE,
                "INVALID_ACCOUNT_ORDERS_RESPONSE",
                "订单接口响应格式错误",
            ),
        )
        return root.optJSONObject("data") ?: root
    }
}
