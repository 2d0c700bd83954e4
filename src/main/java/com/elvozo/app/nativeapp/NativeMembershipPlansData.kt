/*
 * Parses the membership product list into plans with sorted, positive prices and formats cents and
 * month counts for display. parse uses the same data-or-root envelope as the other membership
 * parsers and throws a decode NativeApiException only for a non-object body. Each product must
 * have a trimmed code and at least one usable price to be kept. yuan and monthLabel are
 * independent pure formatters.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject
import java.util.Locale

/**
 * 原生会员套餐数据解析。
 *
 * - `parse(response)`：读信封 `{data:{products:[...]}}`，也兼容列表直接位于根。
 *   每个 product 含 `code` / `name` / `description` / `lotterySlots` / `prices`（月数→分的字典）。
 *   按月数升序规整为价格列表；缺 code 或没有正价格的条目跳过。
 * - `monthLabel(months)`：1 → "1个月"、12 → "1年"、24 → "2年"、60 → "5年"，其余 "${n}个月"。
 * - `yuan(cents)`：分 → 元，整数去尾小数、非整数两位小数，防负数。
 */
object NativeMembershipPlansData {
    @Throws(NativeApiException::class)
    fun parse(response: NativeHttpResponse): List<MembershipPlan> {
        val payload = response.json as? JSONObject
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_MEMBERSHIP_PLANS", "会员套餐响应格式错误"),
            )
        val data = payload.optJSONObject("data") ?: payload
        val array = data.optJSONArray("products") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val code = obj.optString("code").trim()
            if (code.isEmpty()) return@mapNotNull null
            val rawPrices = obj.optJSONObject("prices") ?: JSONObject()
            // Price keys are month counts written as strings. Non-integer keys are dropped, and a
            // non-numeric value reads as 0 and is filtered out. Example:
            // {"12":30000,"1":3000,"x":5} gives [(1,3000),(12,30000)].
            val prices = rawPrices.keys().asSequence()
                .mapNotNull { key -> key.toIntOrNull()?.let { months -> months to rawPrices.optLong(key, 0) } }
                .filter { it.second > 0 }
                .sortedBy { it.first }
                .toList()
            if (prices.isEmpty()) return@mapNotNull null // 没有可售时长项不上架
            MembershipPlan(
                code = code,
                name = obj.optString("name").ifBlank { code },
                description = obj.optString("description"),
                lotterySlots = obj.optInt("lotterySlots"),
                prices = prices,
            )
        }
    }

    /** 分 → 元。整数无小数点（30），非整数两位（30.50），防负数。 */
    fun yuan(cents: Long): String {
        val safeCents = if (cents < 0) 0L else cents
        // Example: 3050 is not a multiple of 100, so it formats as "30.50"; 3000 gives "30"; -5 is
        // clamped to 0 and gives "0".
        return if (safeCents % 100 == 0L) {
            (safeCents / 100).toString()
        } else {
            String.format(Locale.CHINA, "%.2f", safeCents / 100.0)
        }
    }

    /** 月数 → 中文时长标签。 */
    fun monthLabel(months: Int): String = when (months) {
        1 -> "1个月"
        3 -> "3个月"
        6 -> "6个月"
        // Only the listed counts become years, so 36 falls to the else branch and reads "36个月".
        12 -> "1年"
        24 -> "2年"
        60 -> "5年"
        else -> "${months}个月"
    }
}
