/*
 * Resolves ties of the primary comparator by putting larger currentOmission values first.
 */
package com.elvozo.app.nativeapp

class SearchThenByDescendingCurrentOmission<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        // Arguments are swapped to descend; with a=4, b=9 the result is positive.
        return compareValues(
            bItem.currentOmission,
            aItem.currentOmission
        )
    }
}
