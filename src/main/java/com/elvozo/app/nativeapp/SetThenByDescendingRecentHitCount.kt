/*
 * Orders SetResult ties from the primary comparator by descending recentHitCount.
 */
package com.elvozo.app.nativeapp

class SetThenByDescendingRecentHitCount<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        // Reversed arguments: a=3, b=5 returns positive, so the element with 5 sorts first.
        return compareValues(
            bItem.recentHitCount,
            aItem.recentHitCount
        )
    }
}
