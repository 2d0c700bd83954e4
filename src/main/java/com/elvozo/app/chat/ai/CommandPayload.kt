/*
 * Streams a command request, queuing each event in an unbounded channel so trySend never fails for
 * capacity. A separately launched consumer forwards the queued events to the turn.
 */
package com.elvozo.app.chat.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CommandPayload(
    private val turn: NativeAiEngine.Turn,
    private val request: NativeAiProtocol.Request,
    private val engine: NativeAiEngine
) {
    suspend fun run(scope: CoroutineScope): JSONObject {
        val events = Channel<Pair<String, Any?>>(Channel.UNLIMITED)
        val emitter = scope.launch {
            EventConsumer(events, engine, turn).run()
        }
        return try {
            turn.exchange.stream(request.body!!) { type, payload ->
                events.trySend(type to payload)
                Unit
            }.also {
                // Closing and then joining lets the consumer flush every queued event before the
                // result returns; the finally close also ends the consumer if streaming throws.
                events.close()
                emitter.join()
            }
        } finally {
            events.close()
        }
    }
}
