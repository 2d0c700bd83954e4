/*
 * Orders SetResult elements by descending currentOmission, with no primary comparator to defer to.
 */
package com.elvozo.app.nativeapp

class SetCompareByDescendingCurrentOmission<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Every call casts, so non-SetResult elements always throw.
        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        return compareValues(
            bItem.currentOmission,
            aItem.currentOmission
        )
    }
}
