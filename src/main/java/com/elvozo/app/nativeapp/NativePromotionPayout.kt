/*
 * Holds one payout as immutable values: gross, tax and net amounts in whole cents as Long, while
 * times, identifiers and failure details stay plain strings.
 */
package com.elvozo.app.nativeapp

data class NativePromotionPayout(
    val id: Long,
    val grossCents: Long,
    val taxCents: Long,
    val netCents: Long,
    val status: String,
    val requestedAt: String,
    val paidAt: String,
    val outBizNo: String,
    val alipayOrderId: String,
    val alipayMasked: String,
    val alipayRealName: String,
    val taxMonth: String,
    val failCode: String,
    val failReason: String,
)
