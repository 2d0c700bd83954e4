/*
 * Parses the membership subscription list and cuts expiry timestamps down to a date. Entries need
 * a non-blank productCode after trimming. A missing status defaults to EXPIRED. lotteryKeys goes
 * through a tolerant reader that accepts either a JSON array or a string holding one. The envelope
 * handling and decode exception match the order and plan parsers.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * 原生会员订阅列表解析。
 *
 * - `parse(response)`：信封 `{data:{subscriptions:[...]}}`，也兼容列表直接位于根。
 *   每项 `{productCode, endAt, remainingDays, status, lotteryKeys:[...]}`；`lotteryKeys` 宽类型：
 *   JSON 数组原样取、JSON 字符串再解析一次、其它空。
 * - `date(value)`：到期时间截到日期（「2026-07-01T10:00:00Z」→「2026-07-01」）。
 */
object NativeMembershipSubscriptionsData {
    fun parse(response: NativeHttpResponse): List<MembershipSubscription> {
        val payload = response.json as? JSONObject
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_MEMBERSHIP_SUBSCRIPTIONS", "会员订阅响应格式错误"),
            )
        val data = payload.optJSONObject("data") ?: payload
        val array = data.optJSONArray("subscriptions") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val productCode = obj.optString("productCode").trim()
            if (productCode.isEmpty()) return@mapNotNull null
            MembershipSubscription(
                productCode = productCode,
                endAt = obj.optString("endAt"),
                remainingDays = obj.optLong("remainingDays"),
                status = obj.optString("status").ifBlank { "EXPIRED" },
                lotteryKeys = lotteryKeys(obj.opt("lotteryKeys")),
            )
        }
    }

    /** lotteryKeys 宽类型解析（JSON 数组 → JSON 字符串再解 → 其它空），空白项跳过。 */
    private fun lotteryKeys(value: Any?): List<String> = when (value) {
        is JSONArray -> (0 until value.length())
            .mapNotNull { value.optString(it).takeIf(String::isNotBlank) }
        is String -> runCatching { JSONArray(value) }.getOrNull()
            ?.let { array -> (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) } }
            ?: emptyList()
        else -> emptyList()
    }

    /** 时间戳裁到日期。 */
    fun date(value: String): String =
        value.replace('T', ' ').take(10).ifBlank { "—" }
}
