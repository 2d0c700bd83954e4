/*
 * Describes a sellable plan, where a negative slot count marks it as covering every lottery.
 */
package com.elvozo.app.nativeapp

data class MembershipPlan(
    val code: String,
    val name: String,
    val description: String,
    val lotterySlots: Int, // 负数表示覆盖全彩种
    val prices: List<Pair<Int, Long>>,
) {
    val coversAllLotteries: Boolean get() = lotterySlots < 0
}
