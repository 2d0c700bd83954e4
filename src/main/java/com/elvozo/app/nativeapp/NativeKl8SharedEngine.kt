/*
 * Hosts the KL8 calculation scripts in a sandboxed WebView and brokers JSON messages between that
 * page and Kotlin callers. Callers call request, which gives each call an id, records its
 * callbacks in pending and sends a command. Commands are held in queue until the page posts
 * "ready", then flushed in order. Page messages come back through the NativeKl8 bridge and are
 * routed by type. "api" messages are proxied to the rotation-matrix HTTP API, and the reply is
 * sent back as an "apiReply" command. Once initialization fails, every waiting and later request
 * gets an error.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs the bundled KL8 engine files inside a WebView that only serves whitelisted
 * local assets, and relays commands, progress and results between it and the app.
 */
class NativeKl8SharedEngine(context: Context, private val scope: CoroutineScope) {
    internal val api = NativeApiClient(context)
    private val main = Handler(Looper.getMainLooper())
    private val web: WebView
    /**
     * Keyed by request id from sequence, and kept in insertion order; an entry stays until a
     * result, error, fatal, cancel, failure or destroy removes it.
     */
    private val pending = linkedMapOf<Int, Pending>()
    /**
     * Commands sent before the page reports ready wait here and are flushed in order.
     */
    private val queue = mutableListOf<JSONObject>()
    /**
     * Only these asset names can be served to the page; everything else gets a 403.
     */
    private val files = setOf("kl8-engine.html", "kl8-engine-host.js", "kl8-engine-worker.js", "kl8-rotation-generated.js", "kl8-group-engine.js", "kl8-matrix-hit-verifier.js")
    private var ready = false
    private var destroyed = false
    private var sequence = 0
    private var initializationError: String? = null

    init {
        WebView(context).also { web = it }.apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true
            // Bridge calls may arrive off the main thread, so each message is parsed and re-posted
            // to the main looper before it is handled.
            addJavascriptInterface(object { @JavascriptInterface fun post(raw: String) { main.post { receive(JSONObject(raw)) } } }, "NativeKl8")
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): android.webkit.WebResourceResponse? {
                    val name = request.url.lastPathSegment.orEmpty()
                    // The host, the full path and the file name must all match. For example,
                    // /native-calculator/sub/kl8-engine.js fails the path check even though its
                    // last segment is whitelisted.
                    if (request.url.host != "appassets.androidplatform.net" || request.url.path != "/native-calculator/$name" || name !in files) {
                        return android.webkit.WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                    return android.webkit.WebResourceResponse(
                        if (name.endsWith(".js")) "application/javascript" else "text/html",
                        "UTF-8",
                        context.assets.open("native-calculator/$name"),
                    )
                }

                // Only main-frame load errors fail initialization; a failed sub-resource is left
                // to the page itself.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) failInitialization("快乐8算法加载失败：${error.description}")
                }

                // Returning true blocks every navigation away from the loaded page.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean = true
            }
            loadUrl("https://appassets.androidplatform.net/native-calculator/kl8-engine.html")
        }
        // If "ready" has not arrived within 15 seconds, initialization fails and all waiting
        // callers get the timeout message.
        main.postDelayed({
            if (!ready && !destroyed) failInitialization("快乐8算法初始化超时，请重新打开工具")
        }, 15_000)
    }

    fun request(key: String, op: String, payload: JSONObject = JSONObject(), progress: (String) -> Unit = {}, matrix: (Int, JSONObject) -> Unit = { _, _ -> }, callback: (JSONObject) -> Unit) {
        // After an initialization failure, the callback is answered synchronously with the stored
        // error and no id is used.
        initializationError?.let { callback(JSONObject().put("error", it)); return }
        val id = ++sequence
        pending[id] = Pending(key, callback, progress, matrix)
        send(JSONObject().put("id", id).put("key", key).put("op", op).put("payload", payload))
    }

    fun cancel(key: String) {
        // Callbacks and queued commands for the key are dropped first, so late results for it are
        // ignored. The cancel command itself still goes through send and may be queued.
        pending.entries.removeAll { it.value.key == key }
        queue.removeAll { it.optString("key") == key }
        send(JSONObject().put("key", key).put("op", "cancel"))
    }

    fun destroy() {
        destroyed = true
        pending.clear()
        queue.clear()
        web.removeJavascriptInterface("NativeKl8")
        web.destroy()
    }

    private fun failInitialization(message: String) {
        initializationError = message
        // Callbacks are copied and the map is cleared before invoking them, so callbacks that call
        // request again see the stored error.
        val active = pending.values.toList()
        pending.clear()
        queue.clear()
        active.forEach { it.callback(JSONObject().put("error", message)) }
    }

    private fun send(command: JSONObject) {
        if (destroyed) return
        // Commands are held until "ready" is received.
        if (!ready) { queue += command; return }
        web.evaluateJavascript("window.kl8Command($command);", null)
    }

    private fun receive(message: JSONObject) {
        if (destroyed) return
        val key = message.optString("key")
        // "matrix" and "progress" messages go to the pending entry's extra callbacks and leave the
        // entry in place; unknown ids are ignored.
        when (message.optString("type")) {
            "matrix" -> pending[message.optInt("id")]?.matrix?.invoke(message.getInt("index"), message.getJSONObject("matrix"))
            "progress" -> pending[message.optInt("id")]?.progress?.invoke(message.optString("phase"))
            "api" -> scope.launch {
                // The reply carries the page's apiId and generation so the page can match it to
                // its call.
                val reply = JSONObject().put("key", key).put("op", "apiReply")
                    .put("apiId", message.getInt("apiId"))
                    .put("generation", message.getInt("generation"))
                try {
                    val path = message.getString("path")
                    // Only "calculate" or "options?m=N" with N from 1 to 80 is allowed. For
                    // example, m=80 passes, while m=0 and m=81 fail.
                    require(path == "calculate" || Regex("""options\?m=([1-9]|[1-7][0-9]|80)""").matches(path)) { "矩阵接口路径无效" }
                    val body = message.optJSONObject("body")
                    // A missing body selects GET; any body selects POST.
                    val result = api.request("/api/rotation-matrix/${path}", if (body == null) "GET" else "POST", body)
                    val json = result.json as? JSONObject ?: error("矩阵接口响应无效")
                    // An explicit ok:false becomes an error, using error.message, then message,
                    // then a default text.
                    if (json.has("ok") && !json.optBoolean("ok")) {
                        throw IllegalArgumentException(json.optJSONObject("error")?.optString("message") ?: json.optString("message", "矩阵接口返回失败"))
                    }
                    reply.put("data", json.optJSONObject("data") ?: json)
                } catch (exception: Exception) {
                    // Any failure, including a rejected path, is sent back as an error field
                    // rather than thrown.
                    reply.put("error", exception.message ?: "矩阵请求失败")
                }
                send(reply)
            }
            "ready" -> {
                // The queue is copied and cleared before resending, because send now evaluates
                // directly once ready is true.
                ready = true
                val commands = queue.toList()
                queue.clear()
                commands.forEach(::send)
            }
            "result", "error" -> {
                // Results for cancelled or unknown ids are dropped.
                val active = pending.remove(message.optInt("id")) ?: return
                val response = if (message.has("error")) JSONObject().put("error", message.getString("error")) else message.getJSONObject("data")
                active.callback(response)
            }
            "fatal" -> {
                // Every pending request with the message's key is failed and removed, while
                // requests for other keys continue.
                pending.filterValues { it.key == key }.keys.toList().forEach { id ->
                    pending.remove(id)?.callback?.invoke(JSONObject().put("error", message.optString("error")))
                }
            }
        }
    }

    /**
     * Holds the per-request callbacks: the final result, progress phases, and indexed matrix
     * updates.
     */
    private data class Pending(val key: String, val callback: (JSONObject) -> Unit, val progress: (String) -> Unit, val matrix: (Int, JSONObject) -> Unit)
}
