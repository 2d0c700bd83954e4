/*
 * Sends the protocol cancel for a pending cancel's command, or ends a turn with a CANCEL_FAILED
 * envelope.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

internal suspend fun NativeAiEngine.sendCancel(
    exchange: NativeAiTransport.Exchange,
    pending: NativeAiEngine.PendingCancel,
): JSONObject =
    exchange.json(NativeAiProtocol.cancel(pending.command))

internal fun NativeAiEngine.failCancel(turn: NativeAiEngine.Turn, reason: String) {
    // The failure envelope carries the turnId read from the turn's command.
    val envelope = NativeAiFailure("CANCEL_FAILED", reason).envelope(turn.command.optString("turnId"))
    finish(turn, envelope)
}
