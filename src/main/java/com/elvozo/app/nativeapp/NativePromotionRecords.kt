/*
 * Carries one page of accruals and payouts side by side, each list paired with its own Long total.
 */
package com.elvozo.app.nativeapp

data class NativePromotionRecords(
    val page: Int,
    val size: Int,
    val accrualTotal: Long,
    val payoutTotal: Long,
    val accruals: List<NativePromotionAccrual>,
    val payouts: List<NativePromotionPayout>,
)
