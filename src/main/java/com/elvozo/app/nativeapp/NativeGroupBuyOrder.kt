/*
 * Record of one order in a group buy with amounts, statuses and action flags.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyOrder(
    val id: Long,
    val userId: Long,
    val displayName: String,
    val shares: Double,
    val amount: Double,
    val status: String,
    val paymentStatus: String,
    val note: String,
    val createdAt: String,
    val canConfirm: Boolean = false,
    val canReject: Boolean = false,
    val canCancel: Boolean = false
)
