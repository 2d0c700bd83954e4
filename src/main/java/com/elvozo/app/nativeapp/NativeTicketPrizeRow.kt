/*
 * One prize level with its winning ticket count, where amount is tickets times unitPrize, so 2
 * tickets at 5 give 10.
 */
package com.elvozo.app.nativeapp

data class NativeTicketPrizeRow(
    val level: String,
    val tickets: Long,
    val unitPrize: Long,
) {
    val amount: Long get() = tickets * unitPrize
}
