/*
 * Holds a subscription's state, which counts as active only with ACTIVE status and positive
 * remaining days.
 */
package com.elvozo.app.nativeapp

// ── 领域模型 ──

data class MembershipSubscription(
    val productCode: String,
    val endAt: String,
    val remainingDays: Long,
    val status: String,
    val lotteryKeys: List<String>,
) {
    val active: Boolean get() = status == "ACTIVE" && remainingDays > 0
}
