/*
 * Opens an exchange for one identity snapshot. The exchange supports single JSON requests,
 * streaming with per-event callbacks, and abort.
 */
package com.elvozo.app.chat.ai

import com.elvozo.app.chat.net.AuthStore
import org.json.JSONObject

internal interface NativeAiTransport {
    fun open(identity: AuthStore.Snapshot): Exchange

    interface Exchange {
        suspend fun json(request: NativeAiProtocol.Request): JSONObject
        suspend fun stream(body: JSONObject, onEvent: (String, Any?) -> Unit): JSONObject
        fun abort()
    }
}
