/*
 * A failure that serves both as a thrown exception and as the error envelope sent back for a turn.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

class NativeAiFailure(
    val code: String,
    override val message: String,
    val status: Int? = null,
    val requestId: String = "",
    val retryable: Boolean = false,
) : Exception(message) {
    fun envelope(fallbackId: String = ""): JSONObject = JSONObject()
        .put("ok", false)
        .put("message", message)
        .put("code", code)
        .put("status", status)
        .put("requestId", requestId.ifBlank { fallbackId })
        .put("retryable", retryable)
}
