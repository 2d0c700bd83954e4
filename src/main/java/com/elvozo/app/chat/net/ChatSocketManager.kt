/*
 * Keeps one authenticated chat WebSocket for the current token, moving phase through CONNECTING,
 * OPEN and READY and back to WAITING or STOPPED. Callers drive it with start, stop, setForeground
 * and setNetworkAvailable, and every rebuild goes through replaceConnection, which cancels the old
 * socket and calls connect. Each socket's callbacks carry the generation from
 * connectionGuard.begin and are ignored unless accepts still passes for it and the stored token.
 * Failures and closes schedule a delayed reconnect, except a 401, which stops the manager and
 * reports the rejected token.
 */
package com.elvozo.app.chat.net

import android.content.Context
import android.os.SystemClock
import com.elvozo.app.chat.ChatLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Manages a single chat WebSocket, reporting its state and reconnecting after failures. */
class ChatSocketManager(
    private val ctx: Context,
    private val identityId: Long = 0L,
) {
    interface Listener {
        fun onSocketFrame(json: JSONObject)
        fun onSocketAuthFailed(rejectedToken: String)
        fun onSocketStateChanged(connected: Boolean)
    }

    /**
     * Called from OkHttp's WebSocket threads as well as from the threads that call start, stop or
     * the setters, so implementations cannot assume the main thread.
     */
    var listener: Listener? = null
    /** Invoked with the user id whose presence-sharing setting changed. */
    var onPresenceSharingChanged: ((Long) -> Unit)? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Pings every 20 seconds, so a dead peer surfaces as onFailure instead of a silent hang.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var shouldRun = false
    /**
     * Counts failed attempts since the last open or reset; scheduleReconnect passes it to
     * retryDelayMs.
     */
    @Volatile private var attempt = 0
    /**
     * Holds the token the current connection was opened with; start and observePresence compare it
     * with AuthStore.
     */
    @Volatile private var boundToken: String? = null
    @Volatile private var foreground = false
    @Volatile private var networkAvailable = true
    /**
     * True only between the server's ready frame and teardown; presence messages are sent only
     * while it holds.
     */
    @Volatile private var presenceReady = false
    @Volatile private var phase = NativeSocketRecoveryPolicy.Phase.STOPPED
    @Volatile private var backgroundSince = 0L
    @Volatile private var reconnectJob: Job? = null
    private val connectionGuard = NativePresenceConnectionGuard()

    /**
     * Connected means the server has sent ready, not merely that the socket opened.
     */
    fun isConnected(): Boolean = phase == NativeSocketRecoveryPolicy.Phase.READY

    /**
     * Without a non-blank token, start does nothing. With the same token it reconnects only from
     * STOPPED or WAITING, so repeated calls during CONNECTING, OPEN or READY keep the live socket.
     */
    fun start() {
        val token = AuthStore.token()?.takeIf { it.isNotBlank() } ?: return
        shouldRun = true
        // A connection bound to a different token is replaced.
        if (boundToken != token)
            replaceConnection("token_changed", resetAttempt = true)
        else if (phase == NativeSocketRecoveryPolicy.Phase.STOPPED ||
            phase == NativeSocketRecoveryPolicy.Phase.WAITING
        ) replaceConnection("start", resetAttempt = true)
    }

    fun stop() {
        // Clearing shouldRun first means a late onClosed or onFailure from this socket schedules
        // no reconnect.
        shouldRun = false
        reconnectJob?.cancel()
        reconnectJob = null
        // The close intent goes out while the socket is still open. Clearing boundToken afterwards
        // makes the next start count as a token change.
        if (presenceReady)
            ws?.send(JSONObject().put("type", "presence.close_intent").toString())
        connectionGuard.invalidate()
        try {
            ws?.close(1000, "stop")
        } catch (_: Exception) {
        }
        teardown()
        phase = NativeSocketRecoveryPolicy.Phase.STOPPED
        boundToken = null
        listener?.onSocketStateChanged(false)
    }

    fun setForeground(value: Boolean) {
        if (foreground == value) return
        val now = SystemClock.elapsedRealtime()
        val hadBackgroundTime = backgroundSince > 0L
        // For example, backgrounding at 10000 ms and resuming at 70000 ms gives 60000 ms, which
        // reconnectOnResume weighs with the phase; if it declines, the server only receives the
        // new foreground state.
        val backgroundDuration = if (hadBackgroundTime)
            (now - backgroundSince).coerceAtLeast(0L) else 0L
        foreground = value
        if (!value) {
            // Going to background keeps the socket and just reports foreground=false via
            // presence.observe.
            backgroundSince = now
            observePresence()
            return
        }
        backgroundSince = 0L
        if (shouldRun && networkAvailable &&
            NativeSocketRecoveryPolicy.reconnectOnResume(
                hadBackgroundTime,
                backgroundDuration,
                phase,
            )
        ) replaceConnection("foreground_resume", resetAttempt = true) else observePresence()
    }

    /** Drops the connection while offline and rebuilds it when the network returns. */
    fun setNetworkAvailable(value: Boolean) {
        if (networkAvailable == value) return
        networkAvailable = value
        ChatLog.d("ws:network available=$value")
        // When offline, cancel drops the socket at once without a close handshake. WAITING then
        // lets a later start or the network returning reconnect.
        if (!value) {
            reconnectJob?.cancel()
            reconnectJob = null
            connectionGuard.invalidate()
            try {
                ws?.cancel()
            } catch (_: Exception) {
            }
            teardown()
            phase = NativeSocketRecoveryPolicy.Phase.WAITING
            listener?.onSocketStateChanged(false)
        } else if (shouldRun) {
            replaceConnection("network_available", resetAttempt = true)
        }
    }

    private fun observePresence() {
        // Skips when stopped, before ready, or when the stored token no longer matches the one the
        // socket was opened with.
        if (!shouldRun || !presenceReady || boundToken != AuthStore.token()) return
        val socket = ws
        val sent = socket?.send(
            JSONObject()
                .put("type", "presence.observe")
                .put("foreground", foreground)
                .toString(),
        ) == true
        // OkHttp's send returns false once the socket is closing or its queue is full. In the
        // foreground with network this rebuilds the connection; in the background the failure is
        // left alone.
        if (!sent && foreground && networkAvailable) {
            replaceConnection("presence_send_rejected", resetAttempt = true)
        }
    }

    /** Sends a best-effort typing event only while the socket is ready. */
    fun sendTyping(conversationId: Long) {
        if (phase != NativeSocketRecoveryPolicy.Phase.READY || !shouldRun) return
        try {
            val socket = ws
            val sent = socket?.send(
                JSONObject()
                    .put("type", "chat.typing")
                    .put("conversation_id", conversationId)
                    .toString(),
            ) == true
            if (!sent && foreground && networkAvailable) {
                replaceConnection("typing_send_rejected", resetAttempt = true)
            }
        } catch (e: Exception) {
            ChatLog.d("ws:typing send failed ${e.message}")
        }
    }

    private fun connect() {
        if (!shouldRun || !networkAvailable) return
        val token = AuthStore.token() ?: return
        // The generation returned here is captured by every callback below and by any reconnect
        // timer this socket schedules.
        val generation = connectionGuard.begin(token)
        boundToken = token
        presenceReady = false
        phase = NativeSocketRecoveryPolicy.Phase.CONNECTING
        // For example, identityId 7 appends ?identity=7, while 0 or a negative id uses the bare
        // URL.
        val url = ServerConfig.wsUrl(ctx) + if (identityId > 0) "?identity=$identityId" else ""
        ChatLog.d("ws:connect attempt=$attempt url=$url")
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!current(generation, webSocket)) return
                // Opening resets attempt, but onSocketStateChanged(true) waits for the ready
                // frame.
                attempt = 0
                phase = NativeSocketRecoveryPolicy.Phase.OPEN
                ChatLog.d("ws:open identity=$identityId")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!current(generation, webSocket)) return
                val json = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    null
                }
                if (json != null) {
                    if (json.optString("type") == "ready") {
                        presenceReady = true
                        phase = NativeSocketRecoveryPolicy.Phase.READY
                        reconnectJob?.cancel()
                        reconnectJob = null
                        listener?.onSocketStateChanged(true)
                        observePresence()
                    } else if (json.optString("type") == "heartbeat") {
                        observePresence()
                    } else if (json.optString("type") == "presence.sharing_changed") {
                        (json.opt("userId") as? Number)?.toLong()?.let { userId ->
                            if (userId > 0L && json.opt("shareStatistics") is Boolean)
                                onPresenceSharingChanged?.invoke(userId)
                        }
                    }
                    listener?.onSocketFrame(json)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!current(generation, webSocket)) return
                val code = response?.code ?: 0
                ChatLog.w(
                    "ws:failure identity=$identityId code=$code " +
                        "type=${t.javaClass.simpleName} message=${t.message.orEmpty()}",
                )
                teardown()
                phase = NativeSocketRecoveryPolicy.Phase.WAITING
                listener?.onSocketStateChanged(false)
                // A 401 rejects the token, so retrying stops and the token this socket used is
                // reported.
                if (code == 401) {
                    shouldRun = false
                    listener?.onSocketAuthFailed(token)
                } else scheduleReconnect(generation)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!current(generation, webSocket)) return
                ChatLog.d("ws:closed identity=$identityId code=$code reason=$reason")
                teardown()
                phase = NativeSocketRecoveryPolicy.Phase.WAITING
                listener?.onSocketStateChanged(false)
                if (shouldRun) scheduleReconnect(generation)
            }
        })
    }

    /**
     * A callback counts only if accepts still passes for its generation and the token currently in
     * AuthStore.
     */
    private fun current(generation: Long, webSocket: WebSocket): Boolean {
        return connectionGuard.accepts(generation, AuthStore.token())
    }

    private fun teardown() {
        presenceReady = false
        ws = null
    }

    @Synchronized
    private fun replaceConnection(reason: String, resetAttempt: Boolean) {
        if (!shouldRun || !networkAvailable) return
        reconnectJob?.cancel()
        reconnectJob = null
        if (resetAttempt) attempt = 0
        // The old socket is captured before teardown clears ws, so it can still be cancelled after
        // the guard is invalidated.
        val old = ws
        connectionGuard.invalidate()
        teardown()
        try { old?.cancel() } catch (_: Exception) {}
        phase = NativeSocketRecoveryPolicy.Phase.WAITING
        if (NativeSocketRecoveryPolicy.reportDisconnectedWhileReplacing(reason))
            listener?.onSocketStateChanged(false)
        ChatLog.d("ws:recover reason=$reason identity=$identityId")
        connect()
    }

    private fun scheduleReconnect(generation: Long) {
        if (!shouldRun || !networkAvailable) return
        // For example, a socket that fails twice without opening makes attempt 2 and waits
        // retryDelayMs(2). The job re-checks state after the delay, since stop, network loss or a
        // newer connection may have happened meanwhile.
        attempt += 1
        val delayMs = NativeSocketRecoveryPolicy.retryDelayMs(attempt)
        ChatLog.d("ws:reconnect in ${delayMs}ms")
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            synchronized(this@ChatSocketManager) {
                if (!shouldRun || !networkAvailable || !connectionGuard.accepts(generation, AuthStore.token())) return@launch
                connect()
            }
        }
    }
}
