/*
 * Breaks ties left by the primary comparator with ascending hitCount, so only pairs the primary
 * calls equal reach the casts below.
 */
package com.elvozo.app.nativeapp

class SearchThenByHitCount<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val primaryResult = primary.compare(a, b)
        if (primaryResult != 0) return primaryResult

        // Non-Result elements throw ClassCastException here.
        val aItem = a as NativeHistoricalSearchEngine.Result
        val bItem = b as NativeHistoricalSearchEngine.Result

        return compareValues(aItem.hitCount, bItem.hitCount)
    }
}
