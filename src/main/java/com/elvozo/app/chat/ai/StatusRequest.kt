/*
 * Fetches the AI status endpoint over the turn's exchange and returns its JSON reply.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

internal suspend fun NativeAiEngine.fetchStatus(turn: NativeAiEngine.Turn): JSONObject =
    turn.exchange.json(NativeAiProtocol.Request("/api/business/ai/status"))
