/*
 * Sends authenticated AI requests through OkHttp and turns its callbacks into suspending results.
 * `open` binds one identity snapshot to an exchange, and that exchange's `json` and `stream` calls
 * both pass through `execute`. `execute` checks identity, builds a bearer request, picks a client
 * by request kind, enqueues the call and resumes the coroutine from the callback. Pending calls
 * sit in a shared set so `abort` can cancel them all, and the `aborted` flag makes every later
 * call cancel at once. Identity is checked again before sending, when the response arrives, after
 * reading and on each stream event.
 */
package com.elvozo.app.chat.ai

import com.elvozo.app.chat.net.AuthStore
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** OkHttp implementation; every request and operation repeats identity verification. */
internal class OkHttpNativeAiTransport(
    private val origin: String,
    client: OkHttpClient,
    private val isCurrent: (AuthStore.Snapshot) -> Boolean = AuthStore::isCurrentIdentity,
) : NativeAiTransport {
    /**
     * Redirects and connection retries are turned off, so a request carrying the token reaches
     * only `origin` and is sent once. JSON calls are capped at 30 seconds.
     */
    private val jsonClient = client.newBuilder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).readTimeout(30, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build()
    /**
     * Streams may wait 60 seconds between reads and run for 250 seconds in total.
     */
    private val streamClient = jsonClient.newBuilder().readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(250, TimeUnit.SECONDS).build()
    /**
     * Cancel requests give up after 4 seconds, so stopping a reply never blocks for long.
     */
    private val cancelClient = jsonClient.newBuilder().callTimeout(4, TimeUnit.SECONDS).build()

    override fun open(identity: AuthStore.Snapshot): NativeAiTransport.Exchange = OpenExchange(identity)

    private inner class OpenExchange(private val identity: AuthStore.Snapshot) : NativeAiTransport.Exchange {
        // Holds calls that were enqueued but not yet finished. They are removed on failure or once
        // the response has been handled.
        private val calls = ConcurrentHashMap.newKeySet<Call>()
        private val aborted = AtomicBoolean(false)

        override suspend fun json(request: NativeAiProtocol.Request): JSONObject = execute(request, false) { response ->
            val text = response.body?.string()
            // A body that is not JSON counts as an invalid response only on a success status. On
            // an error status, `value` becomes null and the failure is built from the status code
            // alone.
            val value = try {
                NativeAiProtocol.parseJson(text.orEmpty()) as? JSONObject
            } catch (e: Exception) {
                if (response.isSuccessful) throw NativeAiFailure("INVALID_RESPONSE", "AI响应格式异常，请稍后重试")
                null
            }
            // A missing `ok` field passes. For example, `{"ok":true,"data":{…}}` yields the inner
            // object, `{"answer":…}` is returned whole and `{"ok":false}` fails. If `ok` is true
            // but `data` is not an object, `optJSONObject` gives null, which becomes
            // INVALID_RESPONSE.
            if (response.isSuccessful && value?.opt("ok") != false) {
                (if (value?.opt("ok") == true && value.has("data")) value.optJSONObject("data") else value)
                    ?: throw NativeAiFailure("INVALID_RESPONSE", "AI响应格式异常，请稍后重试")
            } else throw NativeAiProtocol.failure(value, response.code)
        }

        override suspend fun stream(body: JSONObject, onEvent: (String, Any?) -> Unit): JSONObject =
            execute(NativeAiProtocol.Request("/api/business/ai/chat/stream", body), true) { response ->
                if (!response.isSuccessful) {
                    // The error body is parsed as a best effort; a parse error leaves only the
                    // status code.
                    throw NativeAiProtocol.failure(runCatching {
                        NativeAiProtocol.parseJson(response.body?.string().orEmpty()) as? JSONObject
                    }.getOrNull(), response.code)
                }
                val source = response.body
                // A stream needs both a body and an event-stream content type. A JSON error page
                // with status 200 is rejected here.
                if (source == null || !response.header("Content-Type").orEmpty().contains("text/event-stream")) {
                    throw NativeAiFailure("INVALID_STREAM", "AI流式响应不可用，请稍后重试")
                }
                // Identity is checked before each event reaches `onEvent`, so events stop as soon
                // as the login changes or `abort` runs.
                NativeAiSse.read(source.source()) { event, data -> checkIdentity(); onEvent(event, data) }
            }

        private suspend fun execute(
            spec: NativeAiProtocol.Request,
            streaming: Boolean,
            read: (Response) -> JSONObject,
        ): JSONObject {
            checkIdentity()
            // Only `/api/business/` paths without a fragment are allowed. A breach throws
            // IllegalArgumentException before any call is made.
            require(spec.path.startsWith("/api/business/") && !spec.path.contains('#'))
            val builder = Request.Builder().url(origin + spec.path)
                .header("Authorization", "Bearer ${identity.token}")
            val request = builder.method(spec.method, spec.body?.toString()
                ?.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            val client = when {
                streaming -> streamClient
                spec.path == "/api/business/ai/cancel" -> cancelClient
                else -> jsonClient
            }
            val call = client.newCall(request)
            calls.add(call)
            // The call joins the set before the flag is read. If `abort` runs at the same moment,
            // it either finds the call in the set or this check cancels it.
            if (aborted.get()) call.cancel()
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                // Set once the body is being read, so an I/O error can be told apart as a broken stream.
                var reading = false
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        calls.remove(call); fail(continuation, call, reading, streaming, e)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use {
                                // `reading` becomes true only after the first identity check. An
                                // I/O error from then on in a stream is reported as
                                // STREAM_INTERRUPTED.
                                checkIdentity(); reading = true
                                val result = read(it)
                                checkIdentity()
                                // If the coroutine was cancelled while the body was being read,
                                // the result is dropped.
                                if (continuation.isActive) continuation.resume(result)
                            }
                        } catch (e: Exception) {
                            fail(continuation, call, reading, streaming, e)
                        } finally { calls.remove(call) }
                    }
                })
            }
        }

        private fun checkIdentity() {
            // The checks run in order. An abort reports cancellation first, then a changed
            // identity gives 403, then a missing login gives 401.
            if (aborted.get()) throw NativeAiProtocol.cancelled()
            if (!isCurrent(identity))
                throw NativeAiFailure("IDENTITY_CHANGED", "登录身份已改变，请重新打开AI聊天", 403)
            if (identity.userId <= 0L || identity.token.isNullOrBlank()) throw NativeAiFailure("UNAUTHORIZED", "请先登录", 401)
        }

        private fun fail(
            continuation: CancellableContinuation<JSONObject>, call: Call, reading: Boolean, streaming: Boolean, e: Exception,
        ) {
            // Once the continuation is resumed or cancelled, later errors are ignored.
            if (!continuation.isActive) return
            val result = when {
                e is NativeAiFailure -> e
                // A cancelled call also fails with an IOException, so cancellation is tested
                // before any network classification.
                aborted.get() || call.isCanceled() -> NativeAiProtocol.cancelled()
                // InterruptedIOException, such as an OkHttp timeout, is a subclass of IOException,
                // so it must be tested before the general I/O cases.
                e is InterruptedIOException -> NativeAiFailure("TIMEOUT", "AI请求超时，请稍后重试", retryable = true)
                e is IOException && reading && streaming -> NativeAiFailure("STREAM_INTERRUPTED", "AI连接中断，未收到完整回复，请重试", retryable = true)
                e is IOException -> NativeAiFailure("NETWORK_ERROR", "网络连接失败，请检查网络后重试", retryable = true)
                else -> NativeAiFailure("INVALID_RESPONSE", e.message ?: "AI响应格式异常，请稍后重试")
            }
            continuation.resumeWithException(result)
        }

        // The flag is set before cancelling, so calls created during or after this loop cancel
        // themselves in `execute`.
        override fun abort() { aborted.set(true); calls.forEach { it.cancel() } }
    }
}
