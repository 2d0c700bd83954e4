/*
 * Hands the engine's result to the waiting coroutine, skipping it once that coroutine is no longer
 * active.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONObject

internal class ModelRenderCallback(
    private val continuation: CancellableContinuation<JSONObject>,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(value: Result<JSONObject>) {
        if (continuation.isActive) continuation.resumeWith(value)
    }
}
