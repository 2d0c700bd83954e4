/*
 * Referral reward summary, with point rates per invite and per 100 yuan, totals, month points and
 * reward records.
 */
package com.elvozo.app.nativeapp

data class NativeSharingRewards(
    val referralCode: String,
    val pointsPerInvite: Long,
    val pointsPer100Yuan: Long,
    val unit: String,
    val rewardedInvites: Long,
    val totalPoints: Long,
    val monthPoints: Long,
    val recordLimit: Int,
    val records: List<NativeSharingRewardRecord>
)
