/*
 * Exception carrying an HTTP status plus optional error details and a JSON payload.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal class NativeMarketingHttpException(
    val status: Int,
    val code: String = "",
    message: String,
    val remedy: String = "",
    val profileId: String = "",
    val voiceId: String = "",
    val payload: JSONObject? = null
) : Exception(message) {
    /**
     * Sets code empty and keeps every other default.
     */
    constructor(status: Int, message: String) : this(status, "", message)
}
