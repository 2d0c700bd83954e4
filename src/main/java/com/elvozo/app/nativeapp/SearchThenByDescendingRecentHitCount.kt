/*
 * Tie-breaks the primary comparator by descending recentHitCount.
 */
package com.elvozo.app.nativeapp

class SearchThenByDescendingRecentHitCount<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        // Passing b before a reverses the order: a=7, b=2 returns negative, so a sorts first.
        return compareValues(
            bItem.recentHitCount,
            aItem.recentHitCount
        )
    }
}
