/*
 * Keeps the primary comparator's order and, only for ties, places larger SetResult maximumOmission
 * values first.
 */
package com.elvozo.app.nativeapp

class SetThenByDescendingMaximumOmission<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        // With a=12, b=4 the swapped call returns negative, so a sorts first.
        return compareValues(
            bItem.maximumOmission,
            aItem.maximumOmission
        )
    }
}
