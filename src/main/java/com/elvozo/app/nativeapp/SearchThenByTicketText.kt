/*
 * When the primary comparator returns 0, orders Result pairs by ticketText ascending.
 */
package com.elvozo.app.nativeapp

class SearchThenByTicketText<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        // Reached only on ties; a non-Result element throws ClassCastException here.
        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        return compareValues(
            aItem.ticketText,
            bItem.ticketText
        )
    }
}
