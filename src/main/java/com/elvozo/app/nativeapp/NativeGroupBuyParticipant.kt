/*
 * Record of one participant's shares, amount and statuses; pendingAmount defaults to 0.0 when
 * omitted.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyParticipant(
    val id: Long,
    val displayName: String,
    val shares: Double,
    val amount: Double,
    val status: String,
    val paymentStatus: String,
    val createdAt: String,
    val pendingAmount: Double = 0.0
)
