/*
 * Holds a ticket made of bet groups and prices it at 2 per bet times a clamped multiplier. text()
 * joins the game name, each group's title, summary, optional detail and formatted numbers, and the
 * grand total into one block.
 */
package com.elvozo.app.nativeapp

import java.math.BigInteger

data class NativeCalculatorTicket(
    val gameName: String,
    val multiplier: Int,
    val groups: List<Group>,
) {
    data class Group(
        val play: String,
        val count: Long,
        val numbers: List<String>,
        val detail: String? = null,
    ) {
        /**
         * True when every trimmed number is 1 to 5 digits, and also for an empty list; it picks
         * which formatter numberRows uses.
         */
        val compact: Boolean
            get() = numbers.all { it.trim().matches(shortNumber) }

        fun numberRows(): String =
            if (compact) NativeCalculatorOutputData.formatTicketRows(numbers)
            else NativeCalculatorOutputData.formatCompoundNumbers(numbers)

        private companion object {
            val shortNumber = Regex("[0-9]{1,5}")
        }
    }

    /**
     * Keeps the multiplier within 1..99999, so 0 is priced as 1 and 100000 as 99999.
     */
    private val safeMultiplier: Int get() = multiplier.coerceIn(1, 99999)
    /**
     * For example, 5 bets at multiplier 3 give 5 × 6 = 30; BigInteger keeps large counts from
     * overflowing.
     */
    private fun amount(group: Group): BigInteger =
        BigInteger.valueOf(group.count).multiply(BigInteger.valueOf(safeMultiplier * 2L))
    val totalAmount: BigInteger
        get() = groups.fold(BigInteger.ZERO) { sum, group -> sum.add(amount(group)) }

    fun title(group: Group): String = "$gameName · ${group.play}"
    fun summary(group: Group): String = "${group.count}注\u3000${safeMultiplier}倍\u3000合计：${amount(group)}元"
    fun totalText(): String = "该截图总资金：${totalAmount}元"

    fun text(): String = buildString {
        append("彩种：$gameName")
        append('\n')
        groups.forEach { group ->
            append("${title(group)}\u3000${summary(group)}")
            append('\n')
            group.detail?.let { append(it); append('\n') }
            append(group.numberRows())
            append('\n')
        }
        append(totalText())
    }
}
