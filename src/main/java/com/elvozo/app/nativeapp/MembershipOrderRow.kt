/*
 * Holds one membership order as text and number fields and works out whether it can still be
 * refunded. Edition and items stay empty unless the order is an upgrade.
 */
package com.elvozo.app.nativeapp

import java.time.LocalDateTime

data class MembershipOrderRow(
    val orderNo: String,
    val productCode: String,
    val months: Int,
    val lotteryKey: String,
    val payAmountCents: Long,
    val status: String,
    val paidAt: String,
    val createdAt: String,
    /** 升级差价订单:本次加入的版本;普通订单为空 */
    val edition: String = "",
    /** 升级差价订单:本次加入的功能项;普通订单为空 */
    val items: List<String> = emptyList(),
) {
    /** 可退款:已支付且支付时间在 7 天之内 */
    val refundable: Boolean
        get() {
            if (status != "PAID" || paidAt.isBlank()) return false
            // 金额为 0 的 V7_ITEMS 订单不可退款
            if (productCode == "V7_ITEMS" && payAmountCents == 0L) return false
            // A paidAt that cannot be parsed as a local date-time makes the order non-refundable
            // instead of throwing.
            val when_ = runCatching { LocalDateTime.parse(paidAt) }.getOrNull() ?: return false
            // An order paid exactly seven days ago still counts, measured against the device's
            // local clock.
            return !when_.isBefore(LocalDateTime.now().minusDays(7))
        }
}
