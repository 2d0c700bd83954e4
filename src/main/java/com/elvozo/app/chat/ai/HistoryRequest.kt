/*
 * Requests history for the selected value, which may be null, over the turn's own exchange.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

internal suspend fun NativeAiEngine.fetchHistory(turn: NativeAiEngine.Turn, selected: String?): JSONObject =
    turn.exchange.json(NativeAiProtocol.history(selected.orEmpty()))
