/*
 * Returns the last historyWidth draw rows, taken from personal data or from the history API. API
 * results are decoded against the cached snapshot, which is then replaced.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun NativeCalculatorActivity.loadHistoricalRows(
    scope: CoroutineScope,
    historyWidth: Int,
    gameName: String
): List<NativeDrawRow> {
    if (personal.active) return personal.load().rows.takeLast(historyWidth)
    val snapshot = historicalSnapshots[gameName]
    val payload = NativeApiClient(this).request(
        snapshot?.requestPath(gameName)
            ?: "/api/lottery/history/$gameName"
    )
    // Stops here after the network call, so a cancelled load never updates the cache.
    scope.coroutineContext.ensureActive()
    return NativeHistoricalSnapshot.decode(payload, snapshot)
        .also { historicalSnapshots[gameName] = it }
        .rows
        .takeLast(historyWidth)
}
