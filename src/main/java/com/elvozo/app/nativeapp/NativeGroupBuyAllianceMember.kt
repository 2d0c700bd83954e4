/*
 * Immutable record of an alliance member's role, status, commission ratio and amount.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyAllianceMember(
    val userId: Long,
    val displayName: String,
    val memberRole: String,
    val status: String,
    val commissionRatio: Double,
    val commissionAmount: Double,
    val createdAt: String
)
