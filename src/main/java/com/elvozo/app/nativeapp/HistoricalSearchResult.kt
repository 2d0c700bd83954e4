/*
 * Turns draw rows into a JSON search payload, runs the historical engine on it, and tags the
 * result with the search duration and game name.
 */
package com.elvozo.app.nativeapp

import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import org.json.JSONArray
import org.json.JSONObject

internal fun CoroutineScope.searchHistoricalResult(
    activity: NativeCalculatorActivity,
    payload: JSONObject,
    gameName: String,
    rows: List<NativeDrawRow>
): JSONObject {
    val numericRows = JSONArray()
    rows.forEach { row ->
        coroutineContext.ensureActive()
        numericRows.put(
            JSONObject()
                .put("period", row.period)
                .put("values", JSONArray(row.values))
        )
    }
    // The caller's payload is changed in place.
    payload.put("rows", numericRows)
    // Timing starts after the rows are converted, so it measures only the engine search.
    val startedAt = SystemClock.elapsedRealtime()
    return activity.nativeHistoricalEngine.search(payload) {
        coroutineContext.ensureActive()
    }.put(
        "searchDurationMs",
        SystemClock.elapsedRealtime() - startedAt
    ).put("gameName", gameName)
}
