/*
 * Resumes the mode-list coroutine with the result's modes array or its failure; a missing modes
 * key throws from map itself.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONArray
import org.json.JSONObject

internal class LoadModesCallback(
    private val continuation: CancellableContinuation<JSONArray>,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(value: Result<JSONObject>) {
        if (continuation.isActive) {
            continuation.resumeWith(value.map { it.getJSONArray("modes") })
        }
    }
}
