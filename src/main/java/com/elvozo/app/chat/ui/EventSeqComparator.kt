/*
 * Orders JSON events ascending by eventSeq, falling back to id when eventSeq is absent or
 * non-numeric, and to 0 when both are.
 */
package com.elvozo.app.chat.ui

import kotlin.comparisons.compareValues
import org.json.JSONObject

private class EventSeqComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val left = a.optLong("eventSeq", a.optLong("id"))
        val right = b.optLong("eventSeq", b.optLong("id"))
        return compareValues(left, right)
    }
}
