/*
 * Runs one AI chat conversation on the client: it keeps the message list, sends JSON commands
 * through sendCommand, and merges streamed events, final replies and server history back into that
 * list. The public send methods build a pending user Message and pass it to submit, which either
 * cancels the running turn first or lets dispatchQueuedVoice start it through sendInternal or
 * sendAssetInternal, both ending in request. request bumps requestGeneration and arms timers, and
 * any reply whose generation is no longer current is ignored. busy, activeAction, cancelling,
 * syncing and pendingSend gate this flow, and nothing is sent until the ai.init reply sets ready.
 */
package com.elvozo.app.chat.ui

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * sendCommand may call its reply callback several times for one command: request treats replies
 * with stream set as events and keeps waiting for a non-stream reply. By default the timer
 * callbacks post to the main looper, so timeouts run on the main thread. When cancelForNext is
 * given, it receives the finish callback and must call it with null on success or with an error
 * text. Without it, cancelCommand is called and the cancellation counts as finished at once.
 */
internal class NativeAiSession(
    private val sendCommand: (JSONObject, (String) -> Unit) -> Unit,
    private val loadLocalHistory: (String) -> List<NativeAiSession.Message> = { emptyList() },
    private val saveLocalHistory: (String, List<NativeAiSession.Message>) -> Unit = { _, _ -> },
    private val scheduleTimeout: (Runnable, Long) -> Unit = { runnable, delayMs ->
        Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs)
    },
    private val cancelTimeout: (Runnable) -> Unit = { runnable ->
        Handler(Looper.getMainLooper()).removeCallbacks(runnable)
    },
    private val cancelCommand: () -> Unit = {},
    private val cancelForNext: (((String?) -> Unit) -> Unit)? = null,
    initialConversationId: String = ""
) {
    companion object {
        /**
         * 260,000 ms is 4 min 20 s. armWatchdog counts this from the start of each request, and
         * stream events do not restart it.
         */
        private const val TURN_TIMEOUT_MS = 260_000L
        /**
         * Content in this set counts as a placeholder. A delta replaces it instead of appending to
         * it, a cancel clears it, and only such content is overwritten by the progress timers. The
         * empty string is in the set, so an empty streaming bubble is handled the same way.
         */
        private val GENERIC_WAITING_MESSAGES = setOf("正在思考…", "正在分析图片…", "正在分析素材…", "", "仍在处理中，完成结果会保存到账号聊天记录…")
    }

    // Fields are mutable because the session updates messages in place while streaming and
    // merging. requestId ties a user message to its assistant reply as one turn. serverMessageId
    // stays 0 until server history supplies an id.
    data class Message(
        val role: String,
        var content: String,
        var error: Boolean = false,
        var streaming: Boolean = false,
        var cards: JSONArray? = null,
        var pending: Boolean = false,
        var requestId: String = "",
        var errorCode: String = "",
        var interrupted: Boolean = false,
        var inputMode: String = "text",
        var imageData: String = "",
        var imageState: String = "",
        var imageError: String = "",
        var assetId: String = "",
        var serverMessageId: Long = 0L,
        var eventSeq: Long = 0L,
        var recommendation: JSONObject? = null,
        var resultStatus: String = "",
        var resultStatusLabel: String = ""
    )

    // This is the ordered chat shown to the observer. Only the last 100 entries are ever saved or
    // loaded locally.
    val messages = mutableListOf<Message>()
    // Holds the pendingConfirmation object from the latest reply; decide sends it back to the
    // server.
    var pending: JSONObject? = null
        private set
    var unlockedRecommendations: JSONArray? = null
        private set
    var recommendationPayment: JSONObject? = null
        private set
    var historyRecommendation: JSONObject? = null
        private set
    // Only an ai.send in flight can be stopped. A busy init, confirm or payment step leaves this
    // false.
    val canStop: Boolean get() = busy && activeAction == "ai.send"
    var clarification: JSONObject? = null
        private set
    var notice = ""
        private set
    var busy = false
        private set
    var ready = false
        private set
    var conversationId = initialConversationId
        private set
    var historyVersion = 0L
        private set
    var historyCursor: Long = 0L
        private set
    var available = false
        private set
    var imageInputAvailable = false
        private set
    var localTools = false
        private set
    var localHasHistory = false
        private set
    var localReady = false
        private set
    var toolReady = false
        private set
    var observer: (() -> Unit)? = null
    // Incremented by every request and every cancel. Replies, timers and finish callbacks capture
    // the value and do nothing once it has moved on.
    private var requestGeneration = 0L
    private var syncing = false
    // While an ai.sync is in flight, request stores itself here instead of sending. syncRemote's
    // finally block runs it.
    private var afterSync: (() -> Unit)? = null
    private var activeAction = ""
    // Holds the empty pending bubble shown while speech is being recognised. Code that clears
    // pending flags skips this bubble.
    private var voiceRecognitionMessage: Message? = null
    // Holds at most one user message waiting to be sent. A later submit overwrites it, so only the
    // newest queued message is dispatched.
    private var pendingSend: Message? = null
    private var watchdog: Runnable? = null
    private val progressTimers = mutableListOf<Runnable>()
    // True from the moment a cancel is issued until its finish callback runs. While it is set,
    // dispatch is blocked and submit does not start a second cancel.
    private var cancelling = false

    // initializeRemote calls restoreLocalHistory again, but the localReady guard makes that second
    // call return at once.
    fun initialize() {
        restoreLocalHistory()
        initializeRemote()
    }

    fun restoreLocalHistory() {
        // Local history is restored at most once per session instance.
        if (localReady) return
        localReady = true
        // The stored list is loaded only into an empty session, so messages added before this call
        // are never mixed with cached ones.
        if (messages.isEmpty()) messages += loadLocalHistory(conversationId).takeLast(100)
        // Drop card-less video-job restore notices; everything else is kept.
        messages.removeAll { message ->
            message.role == "assistant" &&
                message.content.trim() == "已恢复账号中的视频任务。" &&
                (message.cards?.length() ?: 0) == 0
        }
        // The observer is called only when something was restored, and nothing is written back to
        // storage here.
        localHasHistory = messages.isNotEmpty()
        if (localHasHistory) observer?.invoke()
    }

    fun initializeRemote() {
        restoreLocalHistory()
        ready = false
        // A running operation must be cancelled first. Otherwise its late reply or timers would
        // act on the freshly initialised state.
        if (busy) {
            // Bumping the generation turns the running request's reply and its timers into no-ops.
            val generation = ++requestGeneration
            interruptPending("本轮回复已因刷新中断")
            disarmWatchdog()
            disarmProgress()
            cancelling = true
            // Both the 5 s watchdog and the host may call finish. The generation and cancelling
            // checks, plus resetting cancelling inside, let only the first call act. Success
            // starts ai.init; an error leaves ready false and shows the text.
            val finish = { recoveryError: String? ->
                if (generation == requestGeneration && cancelling) {
                    disarmWatchdog()
                    disarmProgress()
                    cancelling = false
                    busy = false
                    activeAction = ""
                    if (recoveryError == null) startInitialize()
                    else { notice = recoveryError; ready = false; notifyChanged() }
                }
            }
            watchdog = Runnable { finish("取消上一项操作未完成，请重试刷新") }
            // The watchdog is scheduled before cancelHost, because cancelHost may call finish
            // synchronously, and finish must be able to disarm it.
            scheduleTimeout(watchdog!!, 5_000L)
            cancelHost(finish)
            return
        }
        startInitialize()
    }

    // Clears all per-turn state before ai.init, so nothing from an earlier turn survives a
    // re-initialisation.
    private fun startInitialize() {
        disarmWatchdog()
        disarmProgress()
        busy = false
        ready = false
        notice = ""
        toolReady = false
        cancelling = false
        activeAction = ""
        pending = null
        clarification = null
        recommendationPayment = null
        val payload = JSONObject().put("action", "ai.init")
        val unsynced = JSONArray()
        // Collects settled local messages the server has never acknowledged, so the server can
        // store them. A text message sent with requestId r1 and serverMessageId 0 is included. The
        // voice placeholder and interrupted or failed messages are not.
        messages.filter {
            it.serverMessageId <= 0L &&
                !it.pending &&
                !it.streaming &&
                !it.interrupted &&
                !it.error &&
                it.requestId.isNotBlank()
        }.forEach { unsynced.put(JSONObject().put("role", it.role).put("content", it.content).put("requestId", it.requestId)) }
        if (unsynced.length() > 0) payload.put("localHistory", unsynced)
        // initial = true makes the reply rebuild the whole message list instead of filling a
        // streaming bubble.
        request(payload, initial = true)
    }

    fun syncRemote() {
        // Sync needs a finished init and an idle session. It also needs a conversation id, which
        // only an ai.init or ai.send reply can set when the session starts with none.
        if (!ready || busy || syncing || conversationId.isBlank()) return
        syncing = true
        val command = JSONObject()
            .put("action", "ai.sync")
            .put("conversationId", conversationId)
            .put("afterCursor", historyCursor)
            .put("historyVersion", historyVersion)
        sendCommand(command) { raw ->
            try {
                val result = JSONObject(raw)
                if (!result.optBoolean("ok")) {
                    throw IllegalStateException(result.optString("message", "聊天同步失败"))
                }
                // On success, the message field carries the history as JSON text, not as a nested
                // object.
                mergeSyncedHistory(JSONObject(result.getString("message")))
            } catch (exception: Exception) {
                notice = friendlyError(exception)
            } finally {
                // syncing is cleared before afterSync runs. A deferred request that still saw
                // syncing as true would only defer itself again and never send.
                syncing = false
                val next = afterSync
                afterSync = null
                next?.invoke()
                // Starts a queued message if the deferred request did not make the session busy
                // again.
                dispatchQueuedVoice()
                notifyChanged()
            }
        }
    }

    fun send(text: String, inputMode: String = "text"): Boolean {
        // Returns false without queuing anything when init has not finished or the text is blank.
        if (!ready || text.isBlank()) return false
        val content = text.trim()
        // The new UUID becomes the turn id that links this message to its reply and to server
        // history.
        val requestId = java.util.UUID.randomUUID().toString()
        submit(Message("user", content, pending = true, requestId = requestId, inputMode = inputMode))
        return true
    }

    fun beginVoiceRecognition() {
        // Only one recognition bubble exists at a time. It has no requestId, so init never uploads
        // it.
        if (voiceRecognitionMessage != null) return
        voiceRecognitionMessage = Message("user", "", pending = true)
        messages.add(voiceRecognitionMessage!!)
        persistLocal(); observer?.invoke()
    }

    fun failVoiceRecognition() {
        // The bubble is removed outright, since it never held content.
        voiceRecognitionMessage?.let { messages.remove(it) }
        voiceRecognitionMessage = null
        persistLocal(); observer?.invoke()
    }

    fun queueVoice(text: String) {
        val content = text.trim()
        if (content.isBlank()) return
        // Reuses the recognition bubble when there is one, so the message keeps its place in the
        // list. Otherwise a new bubble is appended.
        val message = voiceRecognitionMessage ?: Message("user", content, pending = true).also {
            messages.add(it)
        }
        message.content = content
        message.pending = true
        voiceRecognitionMessage = null
        message.inputMode = "voice"
        // Every queued voice message gets a fresh turn id, including a reused recognition bubble.
        message.requestId = java.util.UUID.randomUUID().toString()
        submit(message)
    }

    private fun submit(message: Message) {
        // Identity, not equality, is checked, so a reused recognition bubble is not added a second
        // time.
        if (messages.none { it === message }) messages.add(message)
        pendingSend = message
        // A running reply is cancelled, and the cancel's finish callback then dispatches
        // pendingSend. In every other case dispatch is tried now; if another action is busy, the
        // message waits until that action's completion calls dispatchQueuedVoice.
        if (busy && activeAction == "ai.send" && !cancelling) cancelActive()
        else {
            notifyChanged(); dispatchQueuedVoice()
        }
    }

    private fun dispatchQueuedVoice() {
        // Does nothing while any operation, sync or cancel is in progress. Each of those calls
        // this method again when it ends.
        if (busy || syncing || !ready || cancelling) return
        val message = pendingSend ?: return
        pendingSend = null
        // Clears pending on every queued user message except the recognition bubble. Messages
        // replaced by a newer submit therefore stay as unanswered history. For example, if u1 and
        // then u2 are queued while busy, only u2 is sent, and u1 goes out in unansweredMessages.
        messages.filter { it.role == "user" && it.pending && it !== voiceRecognitionMessage }
            .forEach { it.pending = false }
        // Text-only messages go through sendInternal. A message with image data or an asset id
        // goes through sendAssetInternal.
        if (message.imageData.isBlank() && message.assetId.isBlank()) {
            sendInternal(message.content, message.inputMode, appendUser = false, userMessage = message)
        } else sendAssetInternal(message)
    }

    fun stopGeneration() {
        if (!canStop) return
        // Stopping also discards any queued message, so nothing is sent after the cancel finishes.
        pendingSend = null
        messages.filter { it.pending && it !== voiceRecognitionMessage }
            .forEach { it.pending = false }
        // When a cancel is already running, the view is only refreshed.
        if (cancelling) notifyChanged() else cancelActive()
    }

    private fun cancelActive() {
        // The generation bump makes the reply of the cancelled request stale before the host has
        // even confirmed the cancel.
        val generation = ++requestGeneration
        disarmWatchdog()
        disarmProgress()
        cancelling = true
        // Streaming bubbles become interrupted, not failed. Partial text such as "Hel" is kept,
        // while a bubble still showing a waiting text is emptied. Interrupted assistant messages
        // are later left out of the request context.
        messages.filter { it.streaming }.forEach { message ->
            if (message.content.isBlank() ||
                message.content in GENERIC_WAITING_MESSAGES
            ) {
                message.content = ""
            }
            message.streaming = false
            message.interrupted = true
            message.error = false
        }
        notifyChanged()
        val finish = { recoveryError: String? ->
            if (generation == requestGeneration && cancelling) {
                disarmWatchdog(); disarmProgress(); cancelling = false; busy = false; activeAction = ""
                // If the cancel failed, the queued message is not sent. Instead, an error reply
                // carrying the queued message's requestId is added, and completedContext then
                // drops that whole turn from future context.
                if (recoveryError != null) {
                    notice = recoveryError
                    pendingSend?.let { message ->
                        messages.filter { it.pending && it !== voiceRecognitionMessage }
                            .forEach { it.pending = false }
                        messages.add(
                            Message("assistant", recoveryError, error = true, requestId = message.requestId, errorCode = "CANCEL_FAILED")
                        )
                    }
                    pendingSend = null
                } else dispatchQueuedVoice()
                notifyChanged()
            }
        }
        // Allows the host 5 s to confirm the cancel before the cancel is reported as failed.
        watchdog = Runnable { finish("取消上一轮回复未完成，新问题尚未发送，请重试") }
        scheduleTimeout(watchdog!!, 5_000L)
        cancelHost(finish)
    }

    private fun cancelHost(finish: (String?) -> Unit) {
        try {
            // invoke returns Unit, which is never null, so the run block executes only when no
            // cancelForNext was supplied.
            cancelForNext?.invoke(finish) ?: run {
                cancelCommand()
                finish(null)
            }
        } catch (exception: Exception) {
            // An exception from the host ends the cancel as failed, with the exception text
            // appended.
            finish("取消上一项操作失败：" + (exception.message ?: ""))
        }
    }

    private fun sendInternal(
        text: String, inputMode: String, appendUser: Boolean, userMessage: Message?
    ) {
        // This guard repeats the dispatch checks for direct calls. A blank text never opens a
        // turn.
        if (busy || !ready || text.isBlank()) return
        toolReady = false
        clarification = null
        recommendationPayment = null
        // The only call in this code passes appendUser = false with the queued message, so the
        // user message is not appended twice.
        val message = if (appendUser) Message("user", text.trim()).also { messages.add(it) }
        else userMessage
        // Adds an empty streaming assistant bubble that deltas or the final reply will fill.
        messages.add(Message("assistant", "", streaming = true))
        persistLocal()
        // The context is built after the bubble is added, but completedContext leaves out
        // streaming messages, so the bubble is not sent.
        val context = JSONArray(); requestContext().forEach { context.put(contextJson(it)) }
        request(
            JSONObject()
                .put("action", "ai.send")
                .put("content", text.trim())
                .put("messages", context)
                .put("unansweredMessages", unansweredContext())
                .put("inputMode", inputMode)
                .put("voiceAvailable", inputMode == "voice")
                .put("conversationId", conversationId)
                .put("turnId", message?.requestId?.takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString()),
            turnUser = message
        )
    }

    // Leaves out failed, streaming, pending and interrupted-assistant messages, and also every
    // message whose requestId matches a failed one. For example, a user message r2 followed by an
    // error reply r2 drops both. Messages with a blank requestId are never dropped by this id
    // rule.
    private fun completedContext(): List<Message> {
        val failedRequestIds = messages.filter { it.error && it.requestId.isNotBlank() }
            .map { it.requestId }.toSet()
        return messages.filter {
            !it.error && !it.streaming && !it.pending &&
                !failedRequestIds.contains(it.requestId) &&
                !(it.role == "assistant" && it.interrupted)
        }
    }

    // Text messages send their content as a plain string. Media messages send an array with a text
    // part followed by an asset reference, which is preferred when assetId is set, or else the
    // inline image data.
    private fun contextJson(message: Message): JSONObject =
        JSONObject().put("role", message.role).put(
            "content",
            if (message.imageData.isBlank() && message.assetId.isBlank()) message.content else JSONArray()
                .put(JSONObject().put("type", "input_text").put("text", assetPrompt(message)))
                .put(
                    if (message.assetId.isNotBlank()) JSONObject()
                        .put("type", "input_asset")
                        .put("asset_id", message.assetId)
                    else JSONObject()
                        .put("type", "input_image")
                        .put("image_url", message.imageData)
                )
        ).put("requestId", message.requestId)

    // Removes the "[marker] " prefix that sendAsset adds to captions. For example, "[视频] abc" in
    // video mode yields "abc", and content equal to the bare marker yields blank. A blank result
    // falls back to a default prompt, which is empty for audio.
    private fun assetPrompt(message: Message): String {
        val marker = "[" + when (message.inputMode) {
            "video" -> "视频"
            "audio" -> "音频"
            else -> "图片"
        } + "]"
        val explicit = message.content.removePrefix("$marker ").takeIf { it != marker }.orEmpty().trim()
        return explicit.ifBlank {
            when (message.inputMode) {
                "video" -> "请分析这个视频素材"
                "audio" -> ""
                else -> "请分析这张图片"
            }
        }
    }

    private fun unansweredContext(): JSONArray {
        // Returns the completed user messages after the last completed assistant reply. For [u1,
        // a1, u2, u3] that is [u2, u3]. With no reply at all, indexOfLast gives -1, so every user
        // message is returned.
        val completed = completedContext()
        val lastAnswer = completed.indexOfLast { it.role == "assistant" }
        val unanswered = completed.drop(lastAnswer + 1).filter { it.role == "user" }
        return JSONArray().also { array -> unanswered.forEach { array.put(contextJson(it)) } }
    }

    // With 12 completed messages and the last reply at index 9, take(10).takeLast(8) keeps indices
    // 2 through 9. drop(10) then adds 10 and 11, so the unanswered tail is never cut.
    private fun requestContext(): List<Message> {
        val completed = completedContext()
        val lastAnswer = completed.indexOfLast { it.role == "assistant" }
        // Keep at most eight messages up to the last answer, plus everything after it.
        if (lastAnswer < 0) return completed
        return completed.take(lastAnswer + 1).takeLast(8) + completed.drop(lastAnswer + 1)
    }

    fun sendVoice(text: String): Boolean = send(text, inputMode = "voice")

    fun sendImage(imageData: String, caption: String = ""): Boolean {
        if (!ready || imageData.isBlank()) return false
        // Only this path checks imageInputAvailable, which comes from the init reply. sendAsset
        // does not check it.
        if (!imageInputAvailable) {
            notice = "当前AI模型只支持文字，图片识别尚未接通"
            notifyChanged()
            return false
        }
        // The content stays empty without a caption, and assetPrompt then supplies the default
        // image prompt.
        val content = if (caption.isBlank()) "" else caption.trim()
        val requestId = java.util.UUID.randomUUID().toString()
        submit(
            Message(
                "user", content, pending = true, requestId = requestId,
                inputMode = "image", imageData = imageData
            )
        )
        return true
    }

    fun sendImageAsset(imageData: String, assetId: String, caption: String = ""): Boolean =
        sendAsset(imageData, assetId, "image", caption)

    fun sendAsset(previewData: String, assetId: String, mediaType: String, caption: String = ""): Boolean {
        // Media types other than image, video and audio are rejected without a notice.
        if (!ready || assetId.isBlank() || mediaType !in setOf("image", "video", "audio")) return false
        val marker = when (mediaType) {
            "video" -> "视频"
            "audio" -> "音频"
            else -> "图片"
        }
        // The bracketed marker shows the media type in the bubble, and assetPrompt strips it again
        // before sending.
        val content = if (caption.isBlank()) "[$marker]" else "[$marker] ${caption.trim()}"
        val requestId = java.util.UUID.randomUUID().toString()
        submit(
            Message(
                "user", content, pending = true, requestId = requestId,
                inputMode = mediaType, imageData = previewData, assetId = assetId
            )
        )
        return true
    }

    // Has no busy or ready guard of its own and relies on dispatchQueuedVoice having checked both.
    private fun sendAssetInternal(message: Message) {
        toolReady = false
        clarification = null
        recommendationPayment = null
        val prompt = assetPrompt(message)
        // The bubble starts with a waiting text from the placeholder set, so the first delta
        // replaces it instead of appending to it.
        messages.add(
            Message(
                "assistant",
                if (message.inputMode == "image") "正在分析图片…" else "正在分析素材…",
                streaming = true
            )
        )
        persistLocal()
        val context = JSONArray(); requestContext().forEach { context.put(contextJson(it)) }
        request(
            JSONObject()
                .put("action", "ai.send")
                .put("content", prompt)
                .put("messages", context)
                .put("unansweredMessages", unansweredContext())
                .put("inputMode", message.inputMode)
                .put("conversationId", conversationId)
                .put("turnId", message.requestId),
            turnUser = message
        )
    }

    fun unlockRecommendations() {
        val payment = recommendationPayment ?: return
        // Only works while a payment prompt is showing and nothing else runs. The reply is handled
        // by request's ai.mockPayment branch.
        if (busy) return
        request(JSONObject().put("action", "ai.mockPayment").put("answerId", payment.optString("answerId")))
    }

    // The payment calls go straight to sendCommand and bypass request, so they change neither busy
    // nor the generation. Callers bracket them with beginPaymentAction and one of the
    // recommendationPayment* completion methods.
    suspend fun createRecommendationPayment(answerId: String): JSONObject {
        if (answerId.isBlank()) throw IllegalArgumentException("")
        return paymentCommand(JSONObject().put("action", "ai.payment").put("answerId", answerId))
    }

    suspend fun queryRecommendationPayment(answerId: String): JSONObject {
        if (answerId.isBlank()) throw IllegalArgumentException("")
        return paymentCommand(JSONObject().put("action", "ai.paymentStatus").put("answerId", answerId))
    }

    suspend fun unlockRecommendationPayment(answerId: String): JSONObject {
        if (answerId.isBlank()) throw IllegalArgumentException("")
        return paymentCommand(JSONObject().put("action", "ai.unlock").put("answerId", answerId))
    }

    fun beginRecommendationPayment(): Boolean = beginPaymentAction("")

    // Marks the session busy so sends are queued and canStop stays false. Each of the four
    // recommendationPayment* completion methods clears busy again and dispatches any queued
    // message.
    fun beginPaymentAction(message: String): Boolean {
        if (busy) return false
        busy = true; activeAction = "ai.payment"; notice = message; notifyChanged(); return true
    }

    fun useHistoryRecommendation(recommendation: JSONObject) {
        val answerId = recommendation.optString("answerId").trim()
        if (answerId.isBlank()) return
        // The amount falls back to "1.00" when the recommendation has none. The payment prompt is
        // built locally, without a server call.
        val amount = recommendation.optString("amount", "1.00")
        recommendationPayment = JSONObject()
            .put("required", true).put("mode", "ALIPAY").put("answerId", answerId)
            .put("amount", amount).put("enabled", true).put("title", "查看本次系统计算号码")
            .put("message", "${amount}元后查看本次系统计算号码")
        historyRecommendation = null
        notifyChanged()
    }

    fun recommendationPaymentPaid(recommendations: JSONArray?) {
        unlockedRecommendations = recommendations; recommendationPayment = null
        historyRecommendation = null
        // Clearing the prompt and setting the unlocked list here mirrors what the ai.mockPayment
        // reply does in request.
        busy = false; activeAction = ""; notice = "支付成功，系统计算号码已解锁"; notifyChanged(); dispatchQueuedVoice()
    }

    fun recommendationPaymentCancelled() {
        busy = false; activeAction = ""; notice = "已取消本次付款，可重新支付"; notifyChanged(); dispatchQueuedVoice()
    }

    fun recommendationPaymentFailed(message: String) {
        busy = false; activeAction = ""; notice = message.ifBlank { "" }; notifyChanged(); dispatchQueuedVoice()
    }

    fun recommendationPaymentPending() {
        busy = false; activeAction = ""; notice = ""; notifyChanged(); dispatchQueuedVoice()
    }

    // The reply is mapped as follows. ok resumes with the body. A PAYMENT_PENDING code at either
    // level throws PaymentPendingException. Any other PAYMENT_ code throws
    // PaymentTerminalException. Everything else throws IllegalStateException. Parse errors resume
    // with the exception itself.
    private suspend fun paymentCommand(command: JSONObject): JSONObject = suspendCancellableCoroutine { continuation ->
        sendCommand(command) { raw ->
            try {
                val result = JSONObject(raw)
                // A success carries its payload as JSON text, a failure its message as plain text.
                val body = result.optString("message").takeIf { it.startsWith("{") }?.let(::JSONObject) ?: JSONObject()
                when {
                    result.optBoolean("ok") -> continuation.resume(body)
                    result.optString("code") == "PAYMENT_PENDING" || body.optString("code") == "PAYMENT_PENDING" ->
                            continuation.resumeWithException(PaymentPendingException(body.optString("message", result.optString("message", ""))))
                    result.optString("code").startsWith("PAYMENT_") || body.optString("code").startsWith("PAYMENT_") ->
                            continuation.resumeWithException(PaymentTerminalException(body.optString("message", result.optString("message", "支付未完成"))))
                    else -> continuation.resumeWithException(IllegalStateException(
                            body.optString("message", result.optString("message", ""))
                        ))
                }
            } catch (exception: Throwable) { continuation.resumeWithException(exception) }
        }
    }

    fun decide(confirm: Boolean) {
        // Only acts while a confirmation from the last reply is held and nothing is running. The
        // reply goes through the normal reply branch, which replaces pending with whatever the
        // server returns.
        val confirmation = pending ?: return
        if (busy) return
        request(
            JSONObject()
                .put("action", "ai.confirm")
                .put("confirmation", confirmation)
                .put("decision", if (confirm) "confirm" else "cancel")
                .put("turnId", java.util.UUID.randomUUID().toString())
        )
    }

    // Every command that changes the chat passes through here. The reply callback checks the
    // captured generation and the delivered flag, so stale replies and anything after the final
    // reply are ignored.
    private fun request(command: JSONObject, initial: Boolean = false, turnUser: Message? = null) {
        val generation = ++requestGeneration
        // delivered is set only by the final, non-stream reply. Stream events leave it false so
        // later events are still handled.
        var delivered = false
        var recoverable = false
        // busy is set before the sync check, so a deferred request already blocks new sends and
        // dispatch.
        busy = true; notice = ""
        val action = command.optString("action")
        activeAction = action
        if (syncing) {
            // The replay sends a copy of the command, and only if no newer request or cancel has
            // bumped the generation in the meantime.
            val replay = JSONObject(command.toString())
            afterSync = { if (generation == requestGeneration) request(replay, initial, turnUser) }
            notifyChanged()
            return
        }
        val turnId = command.optString("turnId")
        // Stamps the turn id on the user message and on the newest streaming bubble, so the reply,
        // error rows and later history merges all share one requestId.
        if (command.optString("action") == "ai.send" && turnId.isNotBlank()) {
            (turnUser ?: messages.lastOrNull { it.role == "user" && !it.pending })
                ?.let { message ->
                    message.requestId = turnId
                    if (message.imageData.isNotBlank()) message.imageState = "sending"
                }
            messages.lastOrNull { it.streaming }?.requestId = turnId
        }
        notifyChanged()
        // Progress texts apply only to ai.send, but every action, including ai.init and
        // ai.confirm, gets the watchdog.
        if (activeAction == "ai.send") armProgress()
        armWatchdog()
        sendCommand(command) { raw ->
            var errorCode = ""
            var streamed = false
            if (generation != requestGeneration || delivered) return@sendCommand
            try {
                val result = JSONObject(raw)
                // A stream event returns without clearing busy or the timers. The first status,
                // delta or heartbeat marks an attached image as sent.
                if (result.optBoolean("stream")) {
                    streamed = true
                    if (result.optString("event") in listOf(
                            "status", "delta", "heartbeat"
                        )) turnUser?.let {
                        if (it.imageData.isNotBlank()) it.imageState = "sent"
                    }
                    handleStreamEvent(result)
                    return@sendCommand
                }
                if (!result.optBoolean("ok")) {
                    errorCode =
                        result.optString("code")
                    // A failure is recoverable when the server marks it retryable or sends one of
                    // these codes. In that case the finally block starts a sync to find the
                    // result.
                    recoverable =
                        result.optBoolean("retryable") ||
                            errorCode in setOf(
                                "NETWORK_ERROR",
                                "STREAM_INTERRUPTED",
                                "RESULT_UNKNOWN"
                            )
                    messages.lastOrNull { it.streaming }?.errorCode = result.optString("code")
                    throw IllegalStateException(result.optString("message", ""))
                }
                val response = JSONObject(result.getString("message"))
                // The init reply rebuilds the list from server history merged with the local
                // snapshot.
                if (initial) {
                    val remote = response.optJSONArray("messages") ?: JSONArray()
                    val remoteMessages = (0 until remote.length()).map { remote.getJSONObject(it) }
                        .sortedBy {
                            // Orders by updatedAtUnixMs, falling back to timestampUnixMs, and uses
                            // messageId only when both are missing or zero.
                            val version = it.optLong(
                                "updatedAtUnixMs",
                                it.optLong("timestampUnixMs")
                            )
                            if (version > 0L) version else it.optLong("messageId")
                        }
                        .map {
                        val role = if (it.optString("role") == "user") "user" else "assistant"
                        val content = it.optString("content")
                        val failed = it.optBoolean("error") || it.optString("mode") == "error"
                        val cardsLength = it.optJSONArray("cards")
                        val cards = if (cardsLength != null && cardsLength.length() > 0) cardsLength else null
                        // The literal text "null" from the server is treated as a missing value.
                        val requestId = it.optString("requestId").takeIf { id -> id != "null" }.orEmpty()
                        val errorCode = it.optString("errorCode").takeIf { code -> code != "null" }.orEmpty()
                        Message(
                            role, content, streaming = false, error = failed,
                            cards = cards, requestId = requestId, errorCode = errorCode,
                            assetId = it.attachmentAssetId(),
                            serverMessageId = it.optLong("messageId", it.optLong("")),
                            eventSeq = it.optLong("eventSeq", it.optLong("")),
                            recommendation = it.optJSONObject("recommendation"),
                            resultStatus = it.optString("resultStatus", "").ifBlank {
                                it.optJSONObject("context")?.optString("resultStatus", "").orEmpty()
                            },
                            resultStatusLabel = it.optString("resultStatusLabel", "").ifBlank {
                                it.optJSONObject("context")?.optString("resultStatusLabel", "").orEmpty()
                            }
                        )
                    }
                    // The snapshot is taken before clearing. Pending or interrupted messages are
                    // kept, as are failed replies without a requestId together with the user
                    // message just before them.
                    val localSnapshot = messages.toList()
                    val localToRestore = localSnapshot.filter {
                        it.pending || it.interrupted
                    }.toMutableList()
                    messages.forEachIndexed { index, message ->
                        if (message.error && message.requestId.isBlank()) {
                            if (index > 0 && messages[index - 1].role == "user") {
                                localToRestore += messages[index - 1]
                            }
                            localToRestore += message
                        }
                    }
                    messages.clear()
                    val remoteGroups = LinkedHashMap<String, MutableList<Message>>()
                    remoteMessages.forEachIndexed { index, remoteMessage ->
                        remoteGroups.getOrPut(remoteMessage.requestId.ifBlank { "remote:$index" }) { mutableListOf() }
                            .add(remoteMessage)
                    }
                    val localGroups = localSnapshot.filter { it.requestId.isNotBlank() }
                        .groupBy { it.requestId }
                    val orderedKeys = remoteGroups.keys.toMutableList()
                    val localKeys = localGroups.keys.toList()
                    // Local-only turns keep their relative place. With remote turns [A, C] and
                    // local turns [A, B, C], B is inserted before C. A local turn with no later
                    // known turn goes at the end.
                    localKeys.forEachIndexed { index, key ->
                        if (key !in orderedKeys) {
                            // Place a local-only turn before the next turn the server also knows.
                            val next = localKeys.drop(index + 1).firstOrNull { it in orderedKeys }
                            if (next == null) orderedKeys.add(key)
                            else orderedKeys.add(orderedKeys.indexOf(next), key)
                        }
                    }
                    orderedKeys.forEach { key ->
                        val local = localGroups[key].orEmpty()
                        val group = remoteGroups[key].orEmpty()
                        // The server copy wins unless a local message of that turn is still
                        // pending or interrupted; then the local messages are kept as they are.
                        // Remote messages take the local media display fields for the same role.
                        // Roles the server lacks are appended, for example a local reply to a
                        // remote-only user message.
                        if (group.isNotEmpty() && local.none { it.interrupted || it.pending }) {
                            messages += group.map { remoteMessage ->
                                local.firstOrNull { it.role == remoteMessage.role }
                                    ?.let { message ->
                                        remoteMessage.copy(
                                            inputMode = message.inputMode,
                                            imageData = message.imageData,
                                            imageState = message.imageState,
                                            imageError = message.imageError
                                        )
                                    } ?: remoteMessage
                            } + local.filter { localItem ->
                                group.none { it.role == localItem.role }
                            }
                        } else {
                            messages += local
                        }
                    }
                    // Restorable messages with a requestId have already come back through their
                    // groups, so only those without one are appended here.
                    messages += localToRestore.filter { it.requestId.isBlank() }
                    conversationId = response.optString("conversationId", conversationId)
                    // When the reply has no historyVersion, the version becomes at least 1.
                    historyVersion = response.optLong("historyVersion", historyVersion.coerceAtLeast(1L))
                    // The cursor never moves backwards.
                    historyCursor = maxOf(
                        historyCursor,
                        response.optLong("lastEventSeq"),
                        remoteMessages.maxOfOrNull { it.eventSeq } ?: 0L
                    )
                    historyRecommendation = latestRecommendation(messages)
                    available = response.optBoolean("available")
                    localTools = response.optBoolean("localTools")
                    ready = true
                    imageInputAvailable = response.optBoolean("imageInputAvailable")
                    // The notice is set only when the model is unavailable, and it is empty when
                    // no local tools exist either.
                    if (!available) {
                        notice = if (localTools) "AI问答模型暂未接通，已有工具操作仍可使用" else ""
                    }
                } else if (command.optString("action") == "ai.mockPayment") {
                    unlockedRecommendations = response.optJSONArray("recommendations")
                    recommendationPayment = null
                    notice = response.optString("message")
                } else {
                    val responseClarification =
                        response.optJSONObject("clarification")?.takeIf {
                            it.optBoolean("needsClarification")
                        }
                    clarification = responseClarification
                    // A blank reply is allowed only with a clarification. Otherwise the throw
                    // sends the turn to the error path.
                    val reply = response.optString("reply").ifBlank {
                        if (responseClarification != null) "请补充一个推荐参数"
                        else throw IllegalStateException("AI响应没有内容")
                    }
                    val cardsValue =
                        response.optJSONArray("featureCards")?.takeIf { it.length() > 0 }
                    val resultStatus = response.optString("resultStatus", "")
                    val resultStatusLabel = response.optString("resultStatusLabel", "")
                    // Fills the newest streaming bubble. When there is none, as after ai.confirm,
                    // which adds no bubble, a new assistant message is appended.
                    val index = messages.indexOfLast { it.role == "assistant" && it.streaming }
                    if (index >= 0) {
                        messages[index].content = reply
                        messages[index].streaming = false
                        messages[index].cards = cardsValue
                        messages[index].resultStatus = resultStatus
                        messages[index].resultStatusLabel = resultStatusLabel
                    }
                    else messages += Message(
                        "assistant", reply, cards = cardsValue,
                        resultStatus = resultStatus,
                        resultStatusLabel = resultStatusLabel
                    )
                    pending = response.optJSONObject("pendingConfirmation")
                    recommendationPayment =
                        response.optJSONObject("recommendationPayment")?.takeIf {
                            it.optBoolean("required")
                        }
                    toolReady = response.optBoolean("nativeToolReady")
                    // The server notice is shown only when nativeToolReady is false.
                    notice = if (toolReady) "" else response.optString("notice")
                    conversationId = response.optString("conversationId", conversationId)
                    historyCursor = maxOf(historyCursor, response.optLong("lastEventSeq"))
                }
            } catch (exception: Exception) {
                // Resetting streamed makes the finally block end the turn, even when the exception
                // came from handling a stream event.
                streamed = false
                notice = friendlyError(exception)
                val index = messages.indexOfLast { it.role == "assistant" && it.streaming }
                // A recoverable failure shows a checking text, because the sync started in finally
                // may replace it with the stored result.
                val message = if (recoverable) "连接中断，正在从账号聊天记录核对本轮结果…" else notice
                if (index >= 0) {
                    messages[index].content = message
                    messages[index].streaming = false; messages[index].error = true
                } else if (!initial) {
                    messages += Message(
                        "assistant", notice, error = true, requestId = turnId,
                        errorCode = errorCode
                    )
                }
            } finally {
                // Only the final reply ends the turn. It settles the image state, marks the
                // request delivered, stops the timers and clears busy.
                if (!streamed) {
                    turnUser?.let { sentMessage ->
                        if (sentMessage.imageData.isNotBlank()) {
                            // An attached image counts as failed only when this turn's assistant
                            // message ended as an error.
                            val failed = messages.lastOrNull {
                                it.role == "assistant" && it.requestId == turnId
                            }?.error == true
                            sentMessage.imageState = if (failed) "failed" else "sent"
                        }
                    }
                    delivered = true
                    disarmWatchdog(); disarmProgress(); busy = false; activeAction = ""
                }
                notifyChanged()
                // A recoverable failure of a normal send starts a sync, and syncRemote dispatches
                // the queue when it finishes. Otherwise the queue is dispatched here.
                if (!streamed && recoverable && !initial && conversationId.isNotBlank()) syncRemote()
                else dispatchQueuedVoice()
            }
        }
    }

    // Two timers, at 6 s and 18 s, replace the bubble text only while it still holds a
    // placeholder. Once real delta text has arrived they do nothing. They also do nothing after
    // the turn ends or the generation moves on.
    private fun armProgress() {
        disarmProgress()
        val generation = requestGeneration
        fun arm(delay: Long, text: String) {
            val timer = Runnable {
                if (!busy || activeAction != "ai.send" || generation != requestGeneration) return@Runnable
                val pending = messages.lastOrNull { it.role == "assistant" && it.streaming }
                if (pending != null && pending.content in GENERIC_WAITING_MESSAGES) {
                    pending.content = text
                    notifyChanged()
                }
            }
            progressTimers += timer
            scheduleTimeout(timer, delay)
        }
        arm(6_000L, "")
        arm(18_000L, "仍在处理中，完成结果会保存到账号聊天记录…")
    }

    private fun disarmProgress() {
        // Cancelling removes pending callbacks through the injected cancelTimeout. Clearing the
        // list stops them from being cancelled twice.
        progressTimers.forEach(cancelTimeout)
        progressTimers.clear()
    }

    // On timeout, the bubble is marked as a TIMEOUT error before cancelActive runs. Because the
    // bubble is no longer streaming, cancelActive leaves it as an error instead of marking it
    // interrupted. The generation bump in cancelActive then drops any late reply.
    private fun armWatchdog() {
        disarmWatchdog()
        val generation = requestGeneration
        watchdog = Runnable {
            if (!busy || generation != requestGeneration) return@Runnable
            notice = "本轮AI回复超时，请稍后重试"
            messages.indexOfLast { it.role == "assistant" && it.streaming }.takeIf { it >= 0 }?.let {
                messages[it].content = "回复中断：超时未收到完成信号，可重试"
                messages[it].streaming = false; messages[it].error = true
                messages[it].errorCode = "TIMEOUT"
            }
            cancelActive()
        }
        // cancelActive stores its own 5 s watchdog in the same field, replacing this one.
        scheduleTimeout(watchdog!!, TURN_TIMEOUT_MS)
    }

    private fun disarmWatchdog() {
        watchdog?.let { cancelTimeout(it) }
        watchdog = null
    }

    // The event payload arrives as JSON text in message. A missing payload parses as an empty
    // object.
    private fun handleStreamEvent(result: JSONObject) {
        val event = result.optString("event"); val message = JSONObject(result.optString("message", "{}"))
        when (event) {
            "delta" -> {
                val index = messages.indexOfLast { it.role == "assistant" && it.streaming }
                val text = message.optString("text")
                if (index >= 0) {
                    // A placeholder, or text beginning with the status prefix, is replaced by the
                    // delta. Other text is extended. For example, a waiting text followed by "Hel"
                    // and then "lo" ends as "Hello".
                    if (messages[index].content in GENERIC_WAITING_MESSAGES || messages[index].content.startsWith("正在")) messages[index].content = text
                    else messages[index].content += text
                }
                else {
                    // A delta with no open bubble starts a new streaming assistant message.
                    messages += Message("assistant", text, streaming = true)
                }
            }
            "status" -> message.optString("message").trim().let { text ->
                val index = messages.indexOfLast { it.role == "assistant" && it.streaming }
                // A non-blank status event replaces the bubble's content, so the next delta
                // replaces it again through the prefix rule.
                if (index >= 0 && text.isNotBlank()) messages[index].content = text.trimEnd(*charArrayOf()) + ""
            }
            "reset" -> messages.indexOfLast { it.role == "assistant" && it.streaming }
                .takeIf { it >= 0 }?.let { messages[it].content = "" }
        }
        // Every event notifies the observer, so each delta is also saved locally.
        notifyChanged()
    }

    // Server ids sort first in ascending order. Messages without an id sort last.
    private fun mergeSyncedHistory(response: JSONObject) {
        val remote = response.optJSONArray("messages")
            ?: throw IllegalStateException("聊天同步响应缺少消息")
        val syncedMessages = (0 until remote.length()).map { remote.getJSONObject(it) }.map { json ->
            // Any non-user role is shown as an assistant message.
            val role = if (json.optString("role") == "user") "user" else "assistant"
            val content = json.optString("content")
            val failed = json.optBoolean("error") || json.optString("mode") == "error" ||
                json.optString("state") == "failed"
            val cardsValue = json.optJSONArray("cards")
            val cards = cardsValue?.takeIf { it.length() > 0 }
            val requestId = json.optString("requestId").takeIf { it != "null" }.orEmpty()
            val errorCode = json.optString("errorCode").takeIf { it != "null" }.orEmpty()
            Message(
                role, content, error = failed, cards = cards, requestId = requestId,
                errorCode = errorCode, assetId = json.attachmentAssetId(),
                serverMessageId = json.optLong("messageId", json.optLong("")),
                eventSeq = json.optLong("eventSeq", json.optLong("")),
                recommendation = json.optJSONObject("recommendation")
            )
        }.sortedBy { it.serverMessageId.takeIf { id -> id > 0L } ?: Long.MAX_VALUE }
        // A reset replaces the history but keeps pending and interrupted local turns.
        if (response.optBoolean("resetRequired")) {
            // Pending and interrupted local messages are re-added after the synced history.
            val locallyRecoverable = messages.filter { it.pending || it.interrupted }
            messages.clear()
            messages += syncedMessages
            messages += locallyRecoverable
        } else {
            var recoveredLocally = false
            syncedMessages.forEach { remote ->
                val local = messages.firstOrNull {
                    remote.serverMessageId > 0L && it.serverMessageId == remote.serverMessageId
                } ?: messages.firstOrNull {
                    it.serverMessageId == 0L && remote.requestId.isNotBlank() &&
                        it.requestId == remote.requestId &&
                        it.role == remote.role
                }
                if (local == null) messages += remote
                else {
                    // Marks the case where a turn that failed locally now has a successful server
                    // copy.
                    recoveredLocally = recoveredLocally ||
                        (local.error && !remote.error && local.requestId.isNotBlank())
                    local.content = remote.content; local.error = remote.error
                    local.streaming = false; local.pending = false; local.cards = remote.cards
                    local.errorCode = remote.errorCode; local.interrupted = false
                    local.serverMessageId = remote.serverMessageId
                    local.eventSeq = remote.eventSeq
                }
            }
            if (recoveredLocally) {
                notice = "已从账号聊天记录恢复本轮结果"
                // User messages whose image upload was marked failed are switched to sent once
                // their turn is known to have succeeded on the server.
                messages.filter {
                    it.role == "user" && it.imageState == "failed" &&
                        syncedMessages.any { remote ->
                            remote.requestId == it.requestId && !remote.error
                        }
                }.forEach { it.imageState = "sent" }
            }
        }
        conversationId = response.optString("conversationId", conversationId)
        historyVersion = response.optLong("historyVersion", historyVersion.coerceAtLeast(1L))
        // Incremental replies advance the cursor by nextAfterCursor and full replies by
        // lastEventSeq. Either way, the cursor never falls below its current value.
        historyCursor = maxOf(
            response.optLong(if (response.optString("direction") == "incremental") "nextAfterCursor" else "lastEventSeq"),
            historyCursor,
            syncedMessages.maxOfOrNull { it.eventSeq } ?: 0L
        )
        // The sort is stable, so local messages without a server id stay in their relative order
        // after all server-known messages.
        messages.sortWith(compareBy<Message> { it.serverMessageId.takeIf { id -> id > 0L } ?: Long.MAX_VALUE })
        historyRecommendation = latestRecommendation(messages)
    }

    // Streaming bubbles become CANCELLED errors. The list is saved without notifying the observer,
    // and the caller notifies later.
    private fun interruptPending(reason: String) {
        messages.filter { it.streaming }.forEach { message ->
            message.content = reason; message.streaming = false
            message.error = true; message.errorCode = "CANCELLED"
        }
        persistLocal()
    }

    fun upsertMarketingVideoJob(task: JSONObject): Boolean {
        val id = task.optString("id").trim().takeIf(String::isNotBlank) ?: return false
        // Progress is clamped, so 140 becomes 100. A missing status is treated as queued.
        val progress = task.optInt("progress").coerceIn(0, 100)
        val status = task.optString("status", "queued").trim().lowercase()
        val completed = status == "complete" || status == "completed"
        val failed = completed || status in setOf("failed", "failed_final", "cancelled", "canceled")
        val job = JSONObject()
            .put("key", "ai-video")
            .put("type", "video_job").put("jobId", id).put("status", status).put("progress", progress)
            .put("title", when {
                completed -> ""
                failed -> "视频生成失败"
                else -> "${progress}%"
            })
            .put("hint", listOf(
                task.optString("title", ""),
                task.optString("stageMessage", ""),
                task.optString("error")
            ).filter(String::isNotBlank).joinToString(""))
        var patched = false
        // Patches every video_job card with this jobId in every message, in place inside the card
        // arrays.
        messages.forEach { message ->
            val cards = message.cards ?: return@forEach
            for (index in 0 until cards.length()) {
                val card = cards.optJSONObject(index)?.takeIf {
                    it.optString("type") == "video_job" && it.optString("jobId") == id
                } ?: continue
                job.keys().forEach { key -> card.put(key, job.get(key)) }
                patched = true
            }
        }
        // A job that matches no card is added as a new assistant message only when the failed flag
        // is clear. Otherwise the call returns false.
        if (!patched && failed) return false
        // This message carries a card, so the restore filter in restoreLocalHistory keeps it after
        // a reload.
        if (!patched) messages += Message(
            "assistant", "已恢复账号中的视频任务。",
            cards = JSONArray().put(job)
        )
        notifyChanged()
        return true
    }
    // A one-shot read: it returns true once after a reply set toolReady, then resets the flag.
    fun consumeToolReady(): Boolean {
        if (!toolReady) return false
        toolReady = false
        return true
    }

    // Only the first attachment is read. The result is "" when there are no attachments.
    private fun JSONObject.attachmentAssetId(): String =
        optJSONArray("attachments")?.optJSONObject(0)
            ?.optString("assetId").orEmpty()

    // Finds the newest assistant message whose recommendation has a non-blank answerId.
    private fun latestRecommendation(items: List<Message>): JSONObject? =
        items.asReversed().firstOrNull { message ->
            message.role == "assistant" &&
                message.recommendation?.optString("answerId").orEmpty().isNotBlank()
        }?.recommendation

    // Every change is saved before the observer runs, so the observer always sees what was stored.
    private fun notifyChanged() {
        persistLocal()
        observer?.invoke()
    }

    private fun persistLocal() {
        try {
            // Saved under the current conversationId, so once a reply changes the id, later saves
            // go under the new key.
            saveLocalHistory(conversationId, messages.takeLast(100).toList())
        } catch (exception: Exception) {
            // 本地缓存失败不应阻断 AI 主链路
        }
    }

    private fun friendlyError(exception: Exception): String {
        val raw = exception.message.orEmpty().trim()
        // An exception without message text produces an empty notice.
        if (raw.isEmpty()) return ""
        val lower = raw.lowercase()
        val isNetworkFailure = listOf(
            "network error",
            "failed to fetch",
            "fetch failed",
            "networkerror",
            "err_connection",
            "err_network",
            "err_internet",
            "unexpected end of stream",
            ""
        ).any(lower::contains)
        if (isNetworkFailure) return ""
        return when {
            lower.contains("timeout") || lower.contains("timed out") -> "连接超时，请检查网络后重试"
            else -> raw
        }
    }
}
