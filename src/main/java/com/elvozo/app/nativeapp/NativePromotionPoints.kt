/*
 * Groups three Long counters: a points balance, a per-invite amount and an invited count.
 */
package com.elvozo.app.nativeapp

data class NativePromotionPoints(
    val balance: Long,
    val perInvite: Long,
    val invitedCount: Long,
)
