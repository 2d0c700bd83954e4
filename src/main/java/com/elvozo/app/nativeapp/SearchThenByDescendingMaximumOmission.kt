/*
 * Applies the primary comparator, and only on a tie orders Results by maximumOmission, largest
 * first.
 */
package com.elvozo.app.nativeapp

class SearchThenByDescendingMaximumOmission<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        // Passing bItem first reverses natural order: a=10, b=6 yields negative.
        return compareValues(
            bItem.maximumOmission,
            aItem.maximumOmission
        )
    }
}
