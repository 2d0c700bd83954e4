/*
 * Dispatches a named call to the native engine and hands the result to the callback on the main
 * thread. On any exception it clears the busy flag, records and shows the error, and re-renders.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NativeCalculatorActivity.runEngineCall(
    method: String,
    payload: JSONObject,
    onSuccess: (JSONObject) -> Unit
) {
    try {
        // Any name outside this list throws an IllegalStateException, which the catch below
        // reports as a failed calculation.
        val result = when (method) {
            "digitStart" -> nativeEngine.digitStart(payload)
            "digitStep" -> nativeEngine.digitStep(payload)
            "options" -> nativeEngine.options(payload)
            "invert" -> nativeEngine.invert(payload)
            "resultView" -> nativeEngine.resultView(payload)
            "metadata" -> nativeEngine.metadata(payload)
            "page" -> nativeEngine.page(payload)
            "digit" -> nativeEngine.digit(payload)
            "digitFinish" -> nativeEngine.digitFinish(payload)
            "combinations" -> nativeEngine.combinations(payload)
            else -> error("unsupported native calculator method: $method")
        }
        withContext(Dispatchers.Main) { onSuccess(result) }
    } catch (exception: Exception) {
        withContext(Dispatchers.Main) {
            // Cleared here because the failure path never reaches onSuccess.
            engineBusy = false
            statusError = true
            // A null exception message falls back to a fixed text.
            statusText = "计算失败：${exception.message ?: "内核错误"}"
            recordDebugEvidence(
                "status",
                statusText.toByteArray(Charsets.UTF_8)
            )
            render()
            toast(statusText)
        }
    }
}
