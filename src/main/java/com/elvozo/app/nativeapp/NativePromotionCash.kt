/*
 * Promotion cash balances in Long cents, with withdrawal bounds and a daily limit count.
 */
package com.elvozo.app.nativeapp

data class NativePromotionCash(
    val availableCents: Long,
    val pendingCents: Long,
    val withdrawingCents: Long,
    val totalEarnedCents: Long,
    val totalPaidCents: Long,
    val minWithdrawCents: Long,
    val maxWithdrawCents: Long,
    val dailyLimit: Int
)
