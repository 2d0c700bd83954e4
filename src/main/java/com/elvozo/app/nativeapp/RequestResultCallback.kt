/*
 * Wraps a cancellable continuation as the engine's result callback, resuming it only while still
 * active, so late results are ignored.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal class RequestResultCallback(
    private val continuation: CancellableContinuation<JSONObject>
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        if (continuation.isActive) continuation.resumeWith(result)
    }
}
