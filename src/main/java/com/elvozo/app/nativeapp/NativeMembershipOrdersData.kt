/*
 * Turns the membership order and refund list responses into row objects and gives display helpers
 * for their status codes and timestamps. Both parsers accept the list inside a "data" object or at
 * the root. They throw a decode-kind NativeApiException only when the body is not a JSON object.
 * They silently drop entries that are not objects or lack a non-blank orderNo. Missing scalar
 * fields fall back to the optString, optInt and optLong defaults (empty string or 0), so row
 * fields are never null. The label helpers then map the raw status strings kept here.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

/**
 * 原生会员订单列表解析。
 *
 * - `parse(response)`：信封 `{data:{items:[...]}}`，也兼容列表直接位于根。
 *   每项 `{orderNo, productCode, months, lotteryKey, payAmountCents, status, paidAt, createdAt,
 *   edition, items:[{name, days}]}`。
 * - `statusLabel`：订单状态闭集（PENDING 待支付 / PAID 已支付 / REFUNDING 退款处理中 /
 *   REFUNDED 已退款 / CLOSED 已关闭 / 其它原样），避免原生呈现裸枚举。
 * - `refundLabel`：退款只读闭集（REFUNDED → "已退款" / PENDING → "退款待处理" /
 *   APPROVED → "退款审核通过" / REJECTED → "退款已驳回"）。
 * - `dateTime`：时间戳裁剪到「YYYY-MM-DD HH:mm」便于阅读。
 */
object NativeMembershipOrdersData {
    fun parse(response: NativeHttpResponse): List<MembershipOrderRow> {
        val payload = response.json as? JSONObject
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_MEMBERSHIP_ORDERS", "会员订单响应格式错误"),
            )
        // If "data" is absent or not an object, the root itself is searched, so both envelope
        // shapes parse the same. A missing or non-array "items" yields an empty list, not an
        // error.
        val data = payload.optJSONObject("data") ?: payload
        val array = data.optJSONArray("items") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val orderNo = obj.optString("orderNo").trim()
            // orderNo is the only required field and is trimmed first, so an all-space value drops
            // the row while " A1 " is stored as "A1".
            if (orderNo.isEmpty()) return@mapNotNull null
            MembershipOrderRow(
                orderNo = orderNo,
                productCode = obj.optString("productCode"),
                months = obj.optInt("months"),
                lotteryKey = obj.optString("lotteryKey"),
                payAmountCents = obj.optLong("payAmountCents"),
                status = obj.optString("status"),
                paidAt = obj.optString("paidAt"),
                createdAt = obj.optString("createdAt"),
                edition = obj.optString("edition"),
                items = parseItems(obj),
            )
        }
    }

    /** 订单项扁平化为「名称 时长」（如「自选双色球 1个月」）；时长取自 [membershipTerms]，未知天数的项跳过。 */
    private fun parseItems(order: JSONObject): List<String> {
        val array = order.optJSONArray("items") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // optInt returns 0 for a missing or non-numeric days, so an item is kept only when
            // membershipTerms has a key equal to its day count.
            val term = membershipTerms[item.optInt("days")] ?: return@mapNotNull null
            "${item.optString("name")} $term"
        }
    }

    /** 订单主状态中文 — 只读、失败安全，未知枚举走原文，空白为「状态未知」。 */
    fun statusLabel(status: String): String = when (status) {
        "PENDING" -> "待支付"
        "PAID" -> "已支付"
        "REFUNDING" -> "退款处理中"
        "REFUNDED" -> "已退款"
        "CLOSED" -> "已关闭"
        else -> status.ifBlank { "状态未知" }
    }

    /** 退款状态中文，未知状态原样返回。 */
    fun refundLabel(status: String): String = when (status) {
        "REFUNDED" -> "已退款"
        "PENDING" -> "退款待处理"
        "APPROVED" -> "退款审核通过"
        "REJECTED" -> "退款已驳回"
        else -> status
    }

    /** 退款申请列表解析；状态缺省为 PENDING。 */
    fun parseRefunds(response: NativeHttpResponse): List<MembershipRefundRow> {
        val payload = response.json as? JSONObject
            ?: throw NativeApiException(
                NativeErrorState(NativeErrorKind.DECODE, "INVALID_MEMBERSHIP_REFUNDS", "退款单响应格式错误"),
            )
        val data = payload.optJSONObject("data") ?: payload
        // Refunds come from "refunds" rather than "items", under the same data-or-root fallback
        // and the same trimmed-orderNo requirement.
        val array = data.optJSONArray("refunds") ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val orderNo = obj.optString("orderNo").trim()
            if (orderNo.isEmpty()) return@mapNotNull null
            MembershipRefundRow(
                orderNo = orderNo,
                status = obj.optString("status").ifBlank { "PENDING" },
                reason = obj.optString("reason"),
            )
        }
    }

    /** 时间戳到分钟：「2026-07-01T10:00:00Z」→「2026-07-01 10:00」。 */
    fun dateTime(value: String): String =
        value.replace('T', ' ').take(16).ifBlank { "—" }
}
