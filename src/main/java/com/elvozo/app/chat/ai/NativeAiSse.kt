/*
 * Parses a server-sent-event stream line by line and passes each intermediate event to a callback.
 * It returns the JSON of the closing "done" event. It throws NativeAiFailure on an "error" event,
 * on unparseable data, or if the stream ends too early.
 */
package com.elvozo.app.chat.ai

import okio.BufferedSource
import org.json.JSONObject

internal object NativeAiSse {
    /** Reads one SSE operation, including comment heartbeats. */
    fun read(source: BufferedSource, onEvent: (String, Any?) -> Unit): JSONObject {
        var event = "message"
        var data = StringBuilder()
        while (true) {
            // A null line means the source reached its end before any done event arrived, so the
            // failure is marked retryable.
            val line = source.readUtf8Line() ?: throw NativeAiFailure(
                "STREAM_INTERRUPTED", "AI流式连接中断，未收到完整回复，请重试", retryable = true,
            )
            // Lines starting with a colon, such as comment heartbeats, match no branch and are
            // skipped.
            when {
                // A blank line ends one event; its joined data is parsed as JSON, or the payload
                // is null when no data line came.
                line.isEmpty() -> {
                    val payload = if (data.isEmpty()) null else try {
                        NativeAiProtocol.parseJson(data.toString())
                    } catch (e: Exception) {
                        throw NativeAiFailure("INVALID_STREAM", "AI响应格式异常，请稍后重试")
                    }
                    // A done event must carry a non-blank string reply or the whole read fails;
                    // any other event name goes to onEvent and reading continues.
                    when (event) {
                        "done" -> return if (payload is JSONObject && payload.opt("reply") is String &&
                            NativeAiProtocol.text(payload, "reply").isNotBlank()
                        ) {
                            payload
                        } else throw NativeAiFailure("INVALID_STREAM", "AI没有返回有效内容，请重试")
                        "error" -> throw NativeAiProtocol.failure(payload as? JSONObject)
                        else -> onEvent(event, payload)
                    }
                    // The reset makes the next event default to "message" with empty data.
                    event = "message"
                    data = StringBuilder()
                }
                line.startsWith("event:") -> event = line.substring(6).removePrefix(" ")
                line.startsWith("data:") -> {
                    // Several data lines join with newlines, e.g. "data: a" then "data: b" gives
                    // "a\nb".
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.substring(5).removePrefix(" "))
                }
            }
        }
    }
}
