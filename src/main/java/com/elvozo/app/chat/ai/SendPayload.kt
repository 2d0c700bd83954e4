/*
 * Handles a send by delegating to the engine's retrying initialization for this turn.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

internal class SendPayload(
    private val engine: NativeAiEngine,
    private val turn: NativeAiEngine.Turn
) {
    suspend fun run(): JSONObject = engine.initializeWithRetry(turn)
}
