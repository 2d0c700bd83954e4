/*
 * Uses ascending ticketText only when the primary comparator reports a tie.
 */
package com.elvozo.app.nativeapp

class SearchThenByTicketTextAlt<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        // On a tie, non-Result elements throw ClassCastException at these casts.
        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        return compareValues(
            aItem.ticketText,
            bItem.ticketText
        )
    }
}
