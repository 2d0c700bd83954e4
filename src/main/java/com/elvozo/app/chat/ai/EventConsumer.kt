/*
 * Drains the event channel until it is closed, forwarding each event as a serialized protocol
 * message. It forwards only while the engine is open and this turn is still the active,
 * unfinished, uncancelled one; otherwise it silently drops the event.
 */
package com.elvozo.app.chat.ai

import kotlinx.coroutines.channels.Channel

internal class EventConsumer(
    private val events: Channel<Pair<String, Any?>>,
    private val engine: NativeAiEngine,
    private val turn: NativeAiEngine.Turn
) {
    suspend fun run() {
    for ((type, payload) in events) {
            engine.checkIdentity(turn.owner)
            if (!engine.closed && !turn.finished && !turn.cancelRequested &&
            engine.active === turn
            ) {
                turn.reply(NativeAiProtocol.event(type, payload).toString())
            }
        }
    }
}
