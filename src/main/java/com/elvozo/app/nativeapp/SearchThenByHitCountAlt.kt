/*
 * Orders by the primary comparator, then by ascending hitCount: on a tie, a=5 versus b=3 returns
 * positive, so b sorts first.
 */
package com.elvozo.app.nativeapp

class SearchThenByHitCountAlt<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        return compareValues(aItem.hitCount, bItem.hitCount)
    }
}
