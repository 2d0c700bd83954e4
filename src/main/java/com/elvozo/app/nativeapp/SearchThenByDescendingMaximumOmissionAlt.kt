/*
 * Sorts largest maximumOmission first among Result pairs the primary comparator leaves tied.
 */
package com.elvozo.app.nativeapp

class SearchThenByDescendingMaximumOmissionAlt<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        // Casts run only after a tie; other element types throw ClassCastException.
        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        return compareValues(
            bItem.maximumOmission,
            aItem.maximumOmission
        )
    }
}
