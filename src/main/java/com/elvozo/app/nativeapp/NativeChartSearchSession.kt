/*
 * Keeps one mutable Draft per game key, created on first access and reused afterwards, so search
 * state persists between calls. clear resets a draft's results, candidates and status but keeps
 * mode and category, and keeps the typed input unless inputs is true.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

class NativeChartSearchSession {
    private val drafts = mutableMapOf<String, Draft>()

    /**
     * Two calls with the same game return the same Draft instance, so any caller's edits are seen
     * by all.
     */
    fun draft(game: String): Draft = drafts.getOrPut(game) { Draft() }

    /**
     * Calling clear for an unseen game first creates its draft through draft.
     */
    fun clear(game: String, inputs: Boolean = false) {
        draft(game).apply {
            query = null
            samples = null
            graphic = null
            candidates = emptyMap()
            selectedCandidate = null
            status = ""
            running = false
            if (inputs) input = ""
        }
    }

    class Draft {
        var input: String = ""
        var mode: String = "multi"
        var category: String = "composite"
        var candidates: Map<String, NativeQuickIndicatorCondition> = emptyMap()
        var selectedCandidate: String? = null
        var query: NativeChartSearchQuery? = null
        var samples: NativeChartSearchResult? = null
        var graphic: JSONObject? = null
        var status: String = ""
        var running: Boolean = false
    }
}
