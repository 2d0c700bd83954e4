/*
 * The last tie-breaker: cards that are still equal order by descending original index.
 */
package com.elvozo.app.nativeapp

private class VoiceCardIndexComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a, b).takeIf { it != 0 }
        ?: compareValues((b as IndexedValue<*>).index, (a as IndexedValue<*>).index)
}
