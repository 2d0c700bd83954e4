/*
 * Tie-breaks the primary comparator over SetResult elements by descending currentOmission.
 */
package com.elvozo.app.nativeapp

class SetThenByDescendingCurrentOmission<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        // Comparing b to a descends: currentOmission 1 versus 6 yields positive, placing 6 first.
        return compareValues(
            bItem.currentOmission,
            aItem.currentOmission
        )
    }
}
