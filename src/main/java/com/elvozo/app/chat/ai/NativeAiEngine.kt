/*
 * Runs one AI command at a time against the server through NativeAiTransport exchanges, changing
 * its fields only from coroutines launched on the supplied scope. send starts a turn that takes a
 * copy of the command and ties it to the identity snapshot taken at send time. The turn dispatches
 * by action, retries transient failures, runs any client actions the server returns, and replies
 * once with a JSON envelope. cancel can first ask the server to confirm that a submitted chat send
 * was cancelled, then aborts the turn and answers every queued cancel caller. close stops all work
 * and suppresses further replies.
 */
package com.elvozo.app.chat.ai

import com.elvozo.app.chat.net.AuthStore
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Native-only AI engine. */
internal class NativeAiEngine(
    private val scope: CoroutineScope,
    private val transport: NativeAiTransport,
    private val identity: () -> AuthStore.Snapshot = { AuthStore.snapshot() },
    private val isCurrent: (AuthStore.Snapshot) -> Boolean = { AuthStore.isCurrentIdentity(it) },
    private val executeTool: suspend (JSONObject) -> Unit = { },
    private val retryDelay: suspend (Long) -> Unit = { delay(it) },
) {

    // Holds the state of one command. finished makes sure the turn replies only once, and
    // submitted records that a chat request reached the exchange, so cancelling it needs a server
    // acknowledgement.
    internal class Turn(
        val command: JSONObject,
        val owner: AuthStore.Snapshot,
        val exchange: NativeAiTransport.Exchange,
        val reply: (String) -> Unit,
    ) {
        lateinit var job: Job
        var finished = false
        var cancelRequested = false
        var submitted = false
    }

    internal var active: Turn? = null
    internal var cancelling: Job? = null
    internal val cancelReplies = mutableListOf<(String?) -> Unit>()
    private var pendingCancel: PendingCancel? = null
    internal var closed = false
    internal var streamingAvailable = true

    fun send(command: JSONObject, reply: (String) -> Unit) {
        scope.launch {
            if (closed) return@launch
            // Only one turn may exist at a time, and none may start while a cancellation is still
            // in progress.
            if (active != null || cancelling?.isActive == true) {
                reply(NativeAiFailure(
                    code = "BUSY",
                    message = "上一项操作尚未结束，请稍后重试",
                ).envelope().toString()); return@launch
            }
            val owner = identity(); val exchange = transport.open(owner)
            // The string round-trip makes a separate copy, so the caller's later edits to the
            // command cannot reach the running turn.
            val turn = Turn(JSONObject(command.toString()), owner, exchange, reply)
            active = turn
            // The job is created lazily and assigned before it starts, so turn.job is always
            // initialized when cancel or close read it.
            turn.job = scope.launch(start = CoroutineStart.LAZY) { sendTurn(turn) }
            turn.job.start()
        }
    }

    internal fun checkIdentity(owner: AuthStore.Snapshot) {
        if (!isCurrent(owner)) throw NativeAiFailure(
            code = "IDENTITY_CHANGED",
            message = "登录身份已改变，请重新打开AI聊天",
            status = 403,
        )
    }

    // The first call wins and later calls do nothing. active is cleared only if it still points at
    // this turn, so a newer turn is left alone.
    internal fun finish(turn: Turn, envelope: JSONObject) {
        if (turn.finished) return
        turn.finished = true
        if (active === turn) active = null
        if (!closed) turn.reply(envelope.toString())
    }

    // Makes at most three tries. If the first fails, it waits 500 ms; if the second fails, it
    // waits 1500 ms; if the third fails, the failure is rethrown. Non-retryable and authentication
    // failures are thrown at once, and the identity is checked again after each wait.
    internal suspend fun initializeWithRetry(turn: Turn): JSONObject {
        var attempt = 0
        while (true) try {
            return initialize(turn)
        } catch (failure: NativeAiFailure) {
            if (!failure.retryable || failure.status in setOf(401, 403) ||
                failure.code in setOf("UNAUTHORIZED", "IDENTITY_CHANGED") || attempt >= 2) throw failure
            retryDelay(if (attempt == 0) 500L else 1500L)
            attempt += 1
            checkIdentity(turn.owner)
        }
    }

    // ai.init prepares the session; every other command runs as it is.
    private suspend fun initialize(turn: Turn): JSONObject = coroutineScope {
        if (turn.command.optString("action") == "ai.init") InitializeBody(turn, this@NativeAiEngine).run(this)
        else runCommand(turn)
    }

    internal suspend fun initPayload(turn: Turn): JSONObject = SendPayload(this, turn).run()

    internal suspend fun runCommand(turn: Turn): JSONObject {
        val command = turn.command
        val context = NativeAiProtocol.context(turn.owner.userId, turn.owner.userName)
        val payload = when (command.optString("action")) {
            "ai.send" -> {
                val request = NativeAiProtocol.send(command, context!!)
                // submitted is set just before the chat request goes out, which is what makes
                // cancel queue a server-side cancellation for this turn.
                if (request.path.endsWith("/chat") && streamingAvailable) coroutineScope {
                    turn.submitted = true
                    CommandPayload(turn, request, this@NativeAiEngine).run(this)
                } else turn.exchange.json(request)
            }
            "ai.sync" -> {
                val conversationId = command.optString("conversationId")
                val page = turn.exchange.json(NativeAiProtocol.history(
                    conversationId, command.optLong("afterCursor"), command.optLong("historyVersion", 1L)))
                if (!page.optBoolean("resetRequired")) return page
                // The server asked for a reset, so reload the history from the start.
                return turn.exchange.json(NativeAiProtocol.history(conversationId)).put("resetRequired", true)
            }
            "ai.payment" -> return turn.exchange.json(NativeAiProtocol.Request(
                "/api/business/ai/recommendations/" + segment(command.optString("answerId")) + "/payment",
                JSONObject().put("scene", "APP"),
            ))
            "ai.mockPayment" -> return turn.exchange.json(NativeAiProtocol.Request(
                "/api/business/ai/mock-payment",
                JSONObject().put("answerId", command.get("answerId")),
            ))
            "ai.unlock" -> return turn.exchange.json(NativeAiProtocol.Request(
                "/api/business/ai/recommendations/" + segment(command.optString("answerId")) + "/unlock",
                JSONObject(),
            ))
            "ai.paymentStatus" -> return turn.exchange.json(NativeAiProtocol.Request(
                "/api/business/ai/recommendations/" + segment(command.optString("answerId")) + "/payment",
            ))
            "ai.confirm" -> turn.exchange.json(NativeAiProtocol.confirm(command, context!!))
            else -> throw NativeAiFailure(
                code = "UNSUPPORTED_ACTION",
                message = "当前版本仅支持一个AI会话",
            )
        }
        val result = NativeAiProtocol.finish(payload, command)
        // A turn cancelled while its request was in flight stops here, before any tool runs, and a
        // changed login is refused.
        coroutineContext.ensureActive()
        checkIdentity(turn.owner)
        // For a confirmation, the single clientAction inside the result runs, unless the result
        // action is video.render.
        if (command.optString("action") == "ai.confirm" && result.optString("action") != "video.render") {
            result.optJSONObject("result")?.optJSONObject("clientAction")?.let { executeTool(it) }
        }
        // The identity is checked before each tool, so a login change stops the tools that remain.
        val actions = result.optJSONArray("clientActions") ?: return result
        for (index in 0 until actions.length()) {
            checkIdentity(turn.owner)
            executeTool(actions.getJSONObject(index))
        }
        return result
    }

    // URLEncoder encodes spaces as '+', which is not valid inside a path segment.
    private fun segment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // The cancel request gets 4 seconds, and only the statuses cancelled or idle count as
    // confirmation. pendingCancel is cleared only if no newer one replaced it, and the exchange is
    // aborted on every path.
    internal suspend fun acknowledgeCancellation() {
        val cancel = pendingCancel ?: return
        checkIdentity(cancel.owner)
        val exchange = transport.open(cancel.owner)
        try {
            val result = withTimeout(4_000L) {
                sendCancel(exchange, cancel)
            }
            if (result.optString("status") !in setOf("cancelled", "idle")) {
                throw NativeAiFailure(
                    code = "CANCEL_FAILED",
                    message = "上一轮取消未得到确认，请重试",
                )
            }
            if (pendingCancel === cancel) pendingCancel = null
        } finally {
            exchange.abort()
        }
    }

    // Every caller's callback is queued. While a cancellation is already running, a new caller
    // just waits for that result.
    fun cancel(complete: (String?) -> Unit = { }) {
        scope.launch {
            if (closed) return@launch
            cancelReplies.add(complete)
            if (cancelling?.isActive == true) return@launch
            val turn = active
            if (turn?.submitted == true && turn.command.optString("action") == "ai.send") {
                pendingCancel = PendingCancel(turn.command, turn.owner)
            }
            // Every queued caller gets null when the cancel succeeded, or the failure reason.
            cancelling = scope.launch(start = CoroutineStart.LAZY) { cancelTurn(turn) }
            cancelling?.start()
        }
    }

    // Setting closed first makes finish skip its reply and makes later send or cancel calls return
    // at once.
    fun close() {
        closed = true
        active?.exchange?.abort(); active?.job?.cancel(); active = null
        cancelling?.cancel(); cancelling = null
        cancelReplies.clear()
        pendingCancel = null
    }

    internal data class PendingCancel(val command: JSONObject, val owner: AuthStore.Snapshot)
}
