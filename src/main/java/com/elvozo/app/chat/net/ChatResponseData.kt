/*
 * Parses response bodies into envelopes and extracts data only when ok is exactly Boolean true; a
 * body that is not a JSON object gives a null envelope, which successData then rejects by
 * throwing.
 */
package com.elvozo.app.chat.net

import org.json.JSONException
import org.json.JSONObject

object ChatResponseData {
    /** Parses the response envelope, or returns null when the body is not a JSON object. */
    fun envelope(text: String): JSONObject? = try {
        JSONObject(text)
    } catch (_: JSONException) {
        null
    }

    /** Extracts the `data` member from a successful envelope and rejects malformed success bodies. */
    fun successData(envelope: JSONObject?): Any? {
        require(envelope != null && envelope.opt("ok") == true && envelope.has("data")) { "服务器未返回有效数据，请重试" }
        val data = envelope.opt("data")
        // A JSON null data member comes back as Kotlin null.
        return data.takeUnless { it == JSONObject.NULL }
    }
}
