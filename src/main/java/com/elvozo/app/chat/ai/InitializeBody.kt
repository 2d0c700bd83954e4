/*
 * Prepares a native AI session. It fails with UNAUTHORIZED unless the profile request returns a
 * user. It then optionally imports the command's local history to get a conversation id, fetches
 * status and history concurrently, and merges both into one reply object. It also sets the
 * engine's streaming flag as a side effect.
 */
package com.elvozo.app.chat.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

// 初始化原生 AI 会话：校验登录并导入本地历史，再并发拉取状态与历史。
internal class InitializeBody(
    private val turn: NativeAiEngine.Turn,
    private val engine: NativeAiEngine
) {
    suspend fun run(
        scope: CoroutineScope
    ): JSONObject {
        // Login is judged only by a non-null user field; the rest of the profile response is
        // ignored.
        turn.exchange.json(NativeAiProtocol.Request("/api/business/me")).takeIf {
            !it.isNull("user")
        } ?: throw NativeAiFailure("UNAUTHORIZED", "请先登录", 401)
        val localHistory = turn.command.optJSONArray("localHistory")
        var conversationId = ""
        // Import runs before the parallel fetches so the history request can use the imported
        // conversation id; with no local messages the id stays empty.
        if (localHistory != null && localHistory.length() > 0) {
            conversationId = turn.exchange.json(
                NativeAiProtocol.Request(
                    "/api/business/ai/history/import",
                    JSONObject().put("messages", localHistory)
                )
            ).optString("conversationId")
        }
        // Both requests are started before either is awaited, so they run concurrently in the
        // caller's scope.
        val status = scope.async { engine.fetchStatus(turn) }
        val history = scope.async { engine.fetchHistory(turn, conversationId) }
        val statusPayload = status.await()
        val historyPayload = history.await()
        // 只要服务器明确声明不支持流式，本次初始化就禁止尝试流式 chat。
        engine.streamingAvailable = statusPayload.opt("streamingAvailable") != false
        val messages = historyPayload.optJSONArray("messages")
        val acceptedConversationId =
            NativeAiProtocol.text(historyPayload, "conversationId")
        val acceptedVersion = historyPayload.optLong("historyVersion")
        // A blank server id falls back to the imported id. A missing or zero historyVersion, which
        // optLong returns as 0, becomes 1. Only a literal true marks a feature available.
        return JSONObject()
            .put("messages", messages ?: JSONArray())
            .put(
                "conversationId",
                acceptedConversationId.ifBlank { conversationId }
            )
            .put(
                "historyVersion",
                acceptedVersion.takeIf { it != 0L } ?: 1L
            )
            .put("lastEventSeq", historyPayload.optLong("lastEventSeq"))
            .put("available", statusPayload.opt("available") == true)
            .put(
                "imageInputAvailable",
                statusPayload.opt("imageInputAvailable") == true
            )
            .put("localTools", true)
    }
}
