/*
 * Persists an account's AI chat messages as a JSON array string in a private SharedPreferences
 * file, under a key built from the account and an optional conversation id. save keeps the newest
 * 100 messages, hands image data to NativeAiImageStorage and stores only the returned reference.
 * load rebuilds the messages, reads images back, and turns replies left streaming or pending into
 * error messages. A save with a non-blank conversation id also records that id as the account's
 * single conversation, which conversationId() returns, and deletes the account's older keys.
 */
package com.elvozo.app.chat.ui

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

internal class NativeAiHistoryStore(context: Context, private val account: Long) {
    private val app = context.applicationContext
    private val imageStorage = NativeAiImageStorage(app, account)

    private fun aiHistoryPrefs() = app.getSharedPreferences("native-ai-history", Context.MODE_PRIVATE)
    /**
     * For account 7, a blank id gives "user_7" and "abc" gives "user_7_conversation_abc"; the
     * blank-id key is the one save deletes once a real id is saved.
     */
    private fun aiHistoryKey(conversationId: String) = "user_${account}${if (conversationId.isBlank()) "" else "_conversation_$conversationId"}"

    /**
     * Returns an empty string until save has been called with a non-blank conversation id.
     */
    fun conversationId(): String = aiHistoryPrefs().getString("single_conversation_$account", "").orEmpty()

    fun load(conversationId: String): List<NativeAiSession.Message> {
        // A missing key gives an empty list, and so does any exception outside the image read,
        // which the outer catch turns into an empty list.
        val raw = aiHistoryPrefs().getString(aiHistoryKey(conversationId), null) ?: return emptyList()
        return try {
            val messages = JSONArray(raw)
            // Entries saved without a request id share a local one between a user message and the reply after it
            var fallbackRequestId = ""
            val result = ArrayList<NativeAiSession.Message>(messages.length())
            for (index in 0 until messages.length()) {
                val value = messages.optJSONObject(index) ?: continue
                val content = value.optString("content")
                if (content.isBlank()) continue
                // Any role other than "user", including a missing one, is loaded as "assistant".
                val role = if (value.optString("role") == "user") "user" else "assistant"
                // A user entry without an id gets a new local id that is kept, and the next
                // assistant entry without an id takes it and clears it. An assistant entry with
                // nothing kept gets its own fresh id, and a second user entry replaces the kept
                // id.
                val requestId = value.optString("requestId").ifBlank {
                    if (role == "user" || fallbackRequestId.isBlank()) fallbackRequestId = "local_${UUID.randomUUID().toString().replace("-", "")}"
                    if (role == "assistant") fallbackRequestId.also { fallbackRequestId = "" } else fallbackRequestId
                }
                result.add(NativeAiSession.Message(
                    role, content, value.optBoolean("error"), false, value.optJSONArray("cards"),
                    requestId = requestId, errorCode = value.optString("errorCode"),
                    interrupted = value.optBoolean("interrupted"),
                    inputMode = value.optString("inputMode", "text"),
                    imageState = value.optString("imageState"),
                    assetId = value.optString("assetId"),
                    serverMessageId = value.optLong("serverMessageId"),
                    eventSeq = value.optLong("eventSeq")
                ).apply {
                    try {
                        // A stored imageRef takes priority over inline imageData; if reading it
                        // throws, imageData keeps its default and only imageError is set.
                        imageData = value.optString("imageRef").takeIf { it.isNotBlank() }?.let { imageStorage.read(it) } ?: value.optString("imageData")
                    } catch (error: Exception) {
                        imageError = error.message ?: "图片文件无法读取"
                    }
                    // A reply that was still streaming when saved has an unknown result
                    if (value.optBoolean("streaming")) {
                        this.error = true
                        errorCode = "RESULT_UNKNOWN"
                        this.content = if (content in listOf("正在思考…", "正在分析图片…", "正在分析素材…")) "上次回复未完成，请重试" else "$content…\n上次回复结果尚未确认，请重试"
                    }
                })
                // The extra error entry uses the raw stored request id, which may be blank, not
                // the local fallback given to the message above.
                if (value.optBoolean("pending")) {
                    result.add(NativeAiSession.Message("assistant", "这条消息尚未发送，请重新提交", true, requestId = value.optString("requestId"), errorCode = "NOT_SENT"))
                }
            }
            result
        } catch (_: Exception) { emptyList() }
    }

    fun save(conversationId: String, messages: List<NativeAiSession.Message>) {
        val array = JSONArray()
        // Filtering runs before takeLast, so the 100 kept are the newest messages that are not
        // pending without a request id.
        messages.filterNot { it.pending && it.requestId.isBlank() }.takeLast(100).forEach { message ->
            array.put(JSONObject().apply {
                put("role", message.role); put("content", message.content); put("error", message.error)
                put("requestId", message.requestId)
                put("errorCode", message.errorCode); put("streaming", message.streaming)
                put("pending", message.pending)
                put("interrupted", message.interrupted)
                put("inputMode", message.inputMode)
                put("imageState", message.imageState)
                if (message.assetId.isNotBlank()) put("assetId", message.assetId)
                // The image is written through imageStorage on every save, and only its reference
                // goes into the JSON.
                if (message.imageData.isNotBlank()) put("imageRef", imageStorage.save(message.imageData))
                put("serverMessageId", message.serverMessageId)
                put("eventSeq", message.eventSeq)
                message.cards?.let { put("cards", it) }
            })
        }
        // The history write and the key cleanup share one editor, so apply commits them together
        // and asynchronously.
        aiHistoryPrefs().edit().putString(aiHistoryKey(conversationId), array.toString()).also {
            if (conversationId.isNotBlank()) {
                it.putString("single_conversation_$account", conversationId)
                it.remove("active_conversation_$account")
                it.remove("user_$account")
            }
        }.apply()
    }
}
