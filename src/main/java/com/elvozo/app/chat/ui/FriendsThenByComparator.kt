/*
 * Wraps an existing comparator and breaks its ties by the contacts sort key, so equal items get a
 * secondary order.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

private class FriendsThenByComparator<T : Any>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(ContactsStyle.sortKey(a as JSONObject), ContactsStyle.sortKey(b as JSONObject))
    }
}
