/*
 * Holds one ticket check's hit counts, prize rows and multiple, and derives the total payout from
 * them.
 */
package com.elvozo.app.nativeapp

data class NativeTicketCheckResult(
    val game: String,
    val betCount: Long,
    val redHits: Int = 0,
    val blueHits: Int = 0,
    val rows: List<NativeTicketPrizeRow>,
    val multiple: Int,
    val note: String = "",
) {
    /**
     * Each row's amount is scaled by the multiple, so rows of 10 and 5 with multiple 3 give 45.
     */
    val totalPrize: Long get() = rows.sumOf { it.amount * multiple }
}
