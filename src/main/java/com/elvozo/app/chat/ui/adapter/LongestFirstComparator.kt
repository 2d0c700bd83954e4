/*
 * Sorts string-keyed pairs with the longest key first by comparing b's length to a's, so equal
 * lengths give 0.
 */
package com.elvozo.app.chat.ui.adapter

/** 按 first 的长度从长到短排序。 */
internal class LongestFirstComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int =
        b.first.length.compareTo(a.first.length)
}
