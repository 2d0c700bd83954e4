/*
 * One invite reward entry, with the points earned and the balance afterwards.
 */
package com.elvozo.app.nativeapp

data class NativeSharingRewardRecord(
    val inviteeName: String,
    val points: Long,
    val balanceAfter: Long,
    val createdAt: String
)
