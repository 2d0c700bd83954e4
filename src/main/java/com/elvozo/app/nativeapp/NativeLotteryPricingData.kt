/*
 * Turns a platform catalog response into a pricing catalog, failing with a decode error unless the
 * membership pricing block carries the expected version. Each pricing entry becomes a row of
 * per-duration prices, and the approval permission list is collected alongside.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeLotteryPricingData {
    fun parse(response: NativeHttpResponse): NativeLotteryPricingCatalog {
        val root = response.json as? JSONObject ?: throw NativeApiException(NativeErrorState(NativeErrorKind.DECODE, "INVALID_PLATFORM_CATALOG", "平台目录响应格式错误"))
        // Accepts the catalog either wrapped in a data object or at the top level.
        val payload = root.optJSONObject("data") ?: root
        val pricing = payload.optJSONObject("membershipPricing")
        if (pricing == null || pricing.optInt("version") != 7) {
            throw NativeApiException(NativeErrorState(NativeErrorKind.DECODE, "INVALID_MEMBERSHIP_PRICING", "会员价目暂未同步，请刷新重试"))
        }
        // Keeps server order; a repeated key replaces the earlier row but keeps its place.
        val rows = linkedMapOf<String, NativeLotteryPricingRow>()
        val array = payload.optJSONArray("pricing") ?: JSONArray()
        repeat(array.length()) { index ->
            val item = array.optJSONObject(index) ?: return@repeat
            val key = item.optString("featureKey").ifBlank { item.optString("key") }
            if (key.isBlank()) return@repeat
            val prices = mutableMapOf<Int, NativeLotteryPrice>()
            // Only numeric duration keys with a non-negative amount are kept, so
            // {"60":{"amountCents":500}} yields 60 mapped to 500 cents, while a missing amount
            // defaults to -1 and is dropped.
            item.optJSONObject("durationPrices")?.let { durations -> durations.keys().forEach { minutes -> minutes.toIntOrNull()?.let { value -> durations.optJSONObject(minutes)?.optLong("amountCents", -1L)?.takeIf { it >= 0L }?.let { amount -> prices[value] = NativeLotteryPrice(amount) } } } }
            rows[key] = NativeLotteryPricingRow(key, item.optString("name"), item.optBoolean("enabled", true), prices)
        }
        val approvals = mutableListOf<String>()
        payload.optJSONArray("approvalRequiredPermissions")?.also { array -> repeat(array.length()) { index -> array.optString(index).takeIf { it.isNotBlank() }?.let(approvals::add) } }
        return NativeLotteryPricingCatalog(rows, approvals)
    }
}
