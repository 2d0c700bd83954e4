/*
 * Sorts JSON objects by eventSeq, ascending, and uses the id when eventSeq is missing.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

class NativeAiSessionRequestSortedBy<T> : Comparator<T> {
                    override fun compare(a: T, b: T): Int = compareValues((a as JSONObject).optLong("eventSeq", a.optLong("id")), (b as JSONObject).optLong("eventSeq", b.optLong("id")))
                }
