/*
 * Defers to the primary comparator and, only when it returns 0, compares SetResult ticketText in
 * ascending natural order.
 */
package com.elvozo.app.nativeapp

class SetThenByTicketTextAlt<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        // Non-SetResult elements throw here on a tie.
        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        return compareValues(
            aItem.ticketText,
            bItem.ticketText
        )
    }
}
