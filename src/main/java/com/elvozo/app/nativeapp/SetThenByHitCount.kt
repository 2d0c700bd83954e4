/*
 * Breaks primary-comparator ties among SetResult elements by ascending hitCount; on a tie, a=2
 * versus b=8 returns negative, so a sorts first.
 */
package com.elvozo.app.nativeapp

class SetThenByHitCount<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        val aItem = a as NativeHistoricalSearchEngine.SetResult
        val bItem = b as NativeHistoricalSearchEngine.SetResult

        return compareValues(aItem.hitCount, bItem.hitCount)
    }
}
