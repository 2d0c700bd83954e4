/*
 * Turns learning-marketplace JSON responses into NativeLearningPage and NativeLearningProduct
 * values. Both page and detail first unwrap the response to its "data" object when present. Each
 * product object then goes through product, which fills blank fields with defaults and clamps the
 * price.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeLearningData {
    fun page(value: Any?): NativeLearningPage {
        val data = unwrap(value)
        val products = mutableListOf<NativeLearningProduct>()
        val array = data.optJSONArray("products") ?: JSONArray()
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let { products.add(product(it)) }
        }
        // A missing, zero or negative nextCursor becomes null. When hasMore is absent it falls
        // back to whether a cursor exists, so nextCursor 20 with no hasMore gives hasMore true.
        val cursor = data.optLong("nextCursor").takeIf { it > 0 }
        return NativeLearningPage(
            products = products,
            nextCursor = cursor,
            hasMore = data.optBoolean("hasMore", cursor != null),
            coinBalance = data.optJSONObject("wallet")?.optInt("balance"),
        )
    }

    fun detail(value: Any?): NativeLearningProduct = product(unwrap(value))

    private fun unwrap(value: Any?): JSONObject {
        // Anything but a JSONObject, null included, throws here, so callers get a failure rather
        // than an empty page.
        val root = value as? JSONObject ?: throw IllegalArgumentException("学习课堂响应格式错误")
        return root.optJSONObject("data") ?: root
    }

    private fun product(value: JSONObject) = NativeLearningProduct(
        id = value.optLong("id"),
        productType = value.optString("productType").ifBlank { "video_course" },
        title = value.optString("title").ifBlank { "未命名课程" },
        summary = value.optString("summary"),
        content = value.optString("content"),
        priceCoins = value.optInt("priceCoins").coerceAtLeast(0),
        coverUrl = value.optString("coverUrl").takeIf { it.isNotBlank() },
        mediaUrl = value.optString("mediaUrl").takeIf { it.isNotBlank() },
        purchased = value.optBoolean("purchased"),
        canPurchase = value.optBoolean("canPurchase"),
        sdReady = value.optBoolean("sdReady"),
        createdAt = value.optString("createdAt"),
        updatedAt = value.optString("updatedAt"),
    )
}
