/*
 * Holds one promotion accrual as read-only values, with amounts in whole cents and status and
 * timestamps as plain strings.
 */
package com.elvozo.app.nativeapp

data class NativePromotionAccrual(
    val id: Long,
    val sourceType: String,
    val baseAmountCents: Long,
    val tierKey: String,
    val commissionCents: Long,
    val status: String,
    val holdUntil: String,
    val availableAt: String,
    val reversedAt: String,
    val reverseReason: String,
    val createdAt: String,
)
