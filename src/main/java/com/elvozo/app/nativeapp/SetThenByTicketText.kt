/*
 * When the primary comparator ties, orders SetResult pairs by ascending ticketText.
 */
package com.elvozo.app.nativeapp

class SetThenByTicketText<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        // Skipped unless tied; a non-SetResult element throws ClassCastException here.
        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        return compareValues(
            aItem.ticketText,
            bItem.ticketText
        )
    }
}
