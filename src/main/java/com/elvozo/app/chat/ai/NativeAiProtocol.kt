/*
 * Builds the request paths and JSON bodies sent to the business AI endpoints, and turns their
 * replies into the message envelopes and failures the chat layer uses. send, confirm, cancel and
 * history each return a Request, and whether a body is present decides its method. context builds
 * the object that send and confirm embed. finish checks and fills a response payload after a call,
 * using the original command to choose which checks apply. parseJson turns raw response text into
 * JSONObject, JSONArray and scalar values, keeping numbers as BigDecimal.
 */
package com.elvozo.app.chat.ai

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigDecimal
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

internal object NativeAiProtocol {
    /**
     * A null body makes the request a GET, and any body, even an empty one, makes it a POST.
     * history is the only builder here that leaves body null, so cancel with no ids still posts an
     * empty object.
     */
    data class Request(val path: String, val body: JSONObject? = null) {
        val method: String
            get() = if (body == null) "GET" else "POST"
    }

    /**
     * A missing key and an explicit JSON null both give default, so a null never comes back as the
     * text "null". Other non-string values are turned into their string form by optString.
     */
    fun text(o: JSONObject, key: String, default: String = ""): String =
        if (o.isNull(key)) default else o.optString(key, default)

    fun context(userId: Long, userName: String?): JSONObject = JSONObject()
        .put("device", "mobile")
        .put("edition", "dual")
        .put("account", JSONObject().put("id", userId).apply {
            // When no name is known, displayName is left out rather than written as null.
            if (userName != null) put("displayName", userName)
        })
        .put("currentLottery", "fc3d")

    /**
     * The payload is serialized into the message string, so receivers must parse message again to
     * read it.
     */
    fun success(payload: JSONObject): JSONObject = JSONObject()
        .put("ok", true)
        .put("message", payload.toString())

    /**
     * Both a Kotlin null and JSONObject.NULL become an empty object, so message is always JSON
     * object or array text.
     */
    fun event(name: String, payload: Any?): JSONObject = JSONObject()
        .put("stream", true)
        .put("event", name)
        .put("message", (payload.takeIf { it != null && it != JSONObject.NULL } ?: JSONObject()).toString())

    /**
     * Fields come from a nested "error" object when there is one, otherwise from the payload
     * itself. A status of 0 or a missing status falls back to http. message falls back to a plain
     * string "error" field, then to a fixed default. An explicit retryable true wins and an
     * explicit false stays false. When retryable is missing or null, 429 and any status from 500
     * up count as retryable: http 503 with no body gives true, while 404 gives false.
     */
    fun failure(payload: JSONObject?, http: Int? = null, turnId: String = ""): NativeAiFailure {
        val source = payload?.optJSONObject("error") ?: payload ?: JSONObject()
        val status = source.optInt("status").takeIf { it != 0 } ?: http
        val message = text(source, "message").ifBlank { payload?.opt("error") as? String ?: "" }
            .ifBlank { "AI请求失败，请稍后重试" }
        return NativeAiFailure(
            text(source, "code", "REQUEST_FAILED").ifBlank { "REQUEST_FAILED" },
            message,
            status,
            text(source, "requestId").ifBlank { turnId },
            source.opt("retryable") == true || (source.isNull("retryable") && (status == 429 || (status ?: 0) >= 500))
        )
    }

    /**
     * A cancellation has no status and is never retryable.
     */
    fun cancelled(turnId: String = ""): NativeAiFailure =
        NativeAiFailure("CANCELLED", "本轮回复已取消", null, turnId, false)

    /**
     * The chat endpoint gets the supplied messages array, or a single user message built from
     * content when messages is absent. When NativeAiIntent.businessCommand returns a command for
     * the content, the same body goes to the action endpoint instead, with action, payload,
     * utterance and client capabilities added.
     */
    fun send(command: JSONObject, context: JSONObject): Request {
        val text = text(command, "content")
        val body = JSONObject()
            .put(
                "messages",
                command.optJSONArray("messages") ?: JSONArray().put(
                    JSONObject().put("role", "user").put("content", text)
                )
            )
            .put(
                "unansweredMessages",
                command.optJSONArray("unansweredMessages") ?: JSONArray()
            )
            .put("province", "全国")
            .put("inputMode", text(command, "inputMode").ifBlank { "text" })
            .put("surface", "mobile")
            .put("context", context)
        // Empty ids are left out rather than sent as empty strings.
        listOf("turnId", "taskId", "conversationId").forEach { key ->
            text(command, key).takeIf { it.isNotEmpty() }?.let { body.put(key, it) }
        }
        // lotteryCode copies the context's currentLottery, which context always sets.
        text(context, "currentLottery").takeIf { it.isNotEmpty() }?.let {
            body.put("lotteryCode", it)
        }
        val businessCommand = NativeAiIntent.businessCommand(text)
        businessCommand?.let { business ->
            val payload = business.getJSONObject("payload")
            val action = business.getString("action")
            // Only video actions attach an uploaded asset, and it is taken from the messages
            // array, not from content.
            if (action.startsWith("video.")) {
                // Newest non-empty input asset, searching messages from the latest backwards.
                val inputAsset = (command.optJSONArray("messages") ?: JSONArray())
                    .let { messages ->
                        for (index in messages.length() - 1 downTo 0) {
                            // A message whose content is not an array, such as plain text, is
                            // skipped.
                            val content = messages.optJSONObject(index)?.optJSONArray("content")
                                ?: continue
                            for (part in content.length() - 1 downTo 0) {
                                val item = content.optJSONObject(part)
                                if (text(item ?: continue, "type") == "input_asset") {
                                    val assetId = text(item, "asset_id")
                                    if (assetId.isNotEmpty()) return@let assetId
                                    // The newest input_asset part settles each message. If its
                                    // asset_id is empty, the search moves to the previous message
                                    // instead of checking older parts of the same one.
                                    break
                                }
                            }
                        }
                        ""
                    }
                // Audio input sends the asset as a single audioAssetId, and any other mode sends a
                // one-element assetIds array. Either way the business payload object is changed in
                // place.
                if (inputAsset.isNotEmpty()) {
                    if (text(command, "inputMode") == "audio") payload.put("audioAssetId", inputAsset)
                    else payload.put("assetIds", JSONArray().put(inputAsset))
                }
            }
            // speechRecognition is true only when voiceAvailable is the boolean true, not the
            // string "true".
            body.put("action", business.getString("action"))
                .put("payload", payload)
                .put("utterance", text)
                .put("clientCapabilities", JSONObject()
                    .put("speechRecognition", command.opt("voiceAvailable") == true)
                    .put("speechSynthesis", true)
                    .put("interrupt", true)
                    .put("modules", JSONArray(listOf(
                        "charts", "calculators", "statistics", "video-draft", "group-buy-draft"
                    ))))
        }
        return Request(if (businessCommand == null) "/api/business/ai/chat" else "/api/business/ai/action", body)
    }

    /**
     * getJSONObject and get throw if confirmation, its id or token, or decision is missing. Any
     * decision other than exactly "confirm" is sent as the cancel action, while the raw decision
     * value is echoed inside confirmation. id and token are sent both at the top level and inside
     * confirmation.
     */
    fun confirm(command: JSONObject, context: JSONObject): Request {
        val action = command.getJSONObject("confirmation")
        return Request("/api/business/ai/action", JSONObject().apply {
            text(command, "turnId").takeIf { it.isNotEmpty() }?.let { put("turnId", it) }
            put("inputMode", "confirmation")
            put("action", if (text(command, "decision") == "confirm") "confirm" else "cancel")
            put("actionId", action["id"])
            put("token", action["token"])
            put("context", context)
            put("confirmation", JSONObject()
                .put("id", action["id"])
                .put("token", action["token"])
                .put("decision", command["decision"]))
            })
    }

    fun cancel(command: JSONObject): Request {
        val body = JSONObject()
        listOf("turnId", "conversationId").forEach { key ->
            text(command, key).takeIf { it.isNotEmpty() }?.let { body.put(key, it) }
        }
        return Request("/api/business/ai/cancel", body)
    }

    /**
     * URLEncoder does form encoding, which turns spaces into "+". These replacements give %20 for
     * spaces and leave !'()~ as literal characters, so "a b(1)" becomes "a%20b(1)".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        .replace("+", "%20")
        .replace("%21", "!")
        .replace("%27", "'")
        .replace("%28", "(")
        .replace("%29", ")")
        .replace("%7E", "~")

    fun history(
        conversationId: String = "",
        cursor: Long? = null,
        version: Long = 1
    ): Request {
        val query = StringBuilder("/api/business/ai/history?limit=100")
        if (conversationId.isNotEmpty()) query.append("&conversationId=").append(encode(conversationId))
        // historyVersion is only added together with afterCursor, and a version of 0 is sent as 1.
        // For example, cursor 42 with version 0 appends "&afterCursor=42&historyVersion=1".
        if (cursor != null) query.append("&afterCursor=").append(cursor)
            .append("&historyVersion=").append(version.takeIf { it != 0L } ?: 1L)
        return Request(query.toString())
    }

    /**
     * Changes and returns the same payload object. For a confirmation command, status must match
     * the decision ("executed" for confirm, "cancelled" otherwise) or it throws. A missing reply
     * is then written from the payload's action and result.notice.
     */
    fun finish(payload: JSONObject, command: JSONObject): JSONObject {
        if (text(command, "action") == "ai.confirm") {
            val confirmed = text(command, "decision") == "confirm"
            if (text(payload, "status") != if (confirmed) "executed" else "cancelled") {
                throw NativeAiFailure("INVALID_RESPONSE", "AI没有返回有效确认结果，请重试", null, "", false)
            }
            if (text(payload, "reply").isEmpty()) {
                payload.put("reply", if (confirmed) {
                    "确认操作已经执行：${text(payload, "action").ifBlank { "业务操作" }}。${text(payload.optJSONObject("result") ?: JSONObject(), "notice")}"
                } else "已取消该操作，没有写入业务数据。")
            }
        }
        val videoTask = payload.optJSONObject("videoTask")
            ?: payload.optJSONObject("result")?.optJSONObject("videoTask")
        // Any existing video_job card for the same job id is dropped and a fresh card is added at
        // the end, so repeated finish calls keep one card per job. Other cards keep their order.
        if (videoTask != null && text(videoTask, "id").isNotEmpty()) {
            val progress = videoTask.optDouble("progress", 0.0)
            val badges = payload.optJSONArray("featureCards") ?: JSONArray()
            val filtered = JSONArray()
            for (index in 0 until badges.length()) {
                val badge = badges.optJSONObject(index)
                if (badge == null || text(badge, "type") != "video_job" || text(badge, "jobId") != text(videoTask, "id")) {
                    filtered.put(badges.get(index))
                }
            }
            filtered.put(JSONObject()
                .put("key", "ai-video")
                .put("type", "video_job")
                .put("jobId", videoTask["id"])
                .put("status", text(videoTask, "status").ifBlank { "queued" })
                .put("progress", progress)
                .put("title", if (progress >= 100) "视频已完成" else "视频生成中 ${if (progress % 1 == 0.0) progress.toLong() else progress}%")
                .put("hint", text(videoTask, "stageMessage").ifBlank { "后台任务已创建" }))
            payload.put("featureCards", filtered)
        }
        // A reply that is missing, not a string or blank is accepted only for the draft,
        // pendingConfirmation and clientAction statuses. Any other status throws.
        if (payload.opt("reply") !is String || text(payload, "reply").isBlank()) {
            val status = text(payload, "status")
            if (status !in setOf("draft", "pendingConfirmation", "clientAction")) {
                throw NativeAiFailure("INVALID_RESPONSE", "AI没有返回有效操作结果，请重试", null, "", false)
            }
        }
        payload.put("nativeToolReady", false)
        if (text(payload, "reply").isBlank()) payload.put("reply", when (text(payload, "status")) {
            "draft" -> "已打开草稿，请核对后提交。"
            "pendingConfirmation" -> "请核对待确认操作。"
            "clientAction" -> "已执行页面操作。"
            else -> "AI没有返回有效内容。"
        })
        return payload
    }

    /**
     * Parsing is strict, and require throws IllegalArgumentException when anything follows the
     * first value, as in "{} {}". Results are JSONObject, JSONArray, String, BigDecimal, Boolean
     * or JSONObject.NULL.
     */
    fun parseJson(raw: String): Any {
        val reader = JsonReader(StringReader(raw)).apply { isLenient = false }
        reader.use {
            val value = parseJsonValue(it)
            require(it.peek() == JsonToken.END_DOCUMENT)
            return value
        }
    }

    private fun parseJsonValue(reader: JsonReader): Any = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().also { json ->
            reader.beginObject()
            // JSONObject.put overwrites, so when a key repeats, the last value wins.
            while (reader.hasNext()) json.put(reader.nextName(), parseJsonValue(reader))
            reader.endObject()
        }

        JsonToken.BEGIN_ARRAY -> JSONArray().also { values ->
            reader.beginArray()
            while (reader.hasNext()) values.put(parseJsonValue(reader))
            reader.endArray()
        }

        JsonToken.STRING -> reader.nextString()
        // Numbers are read as text and wrapped in BigDecimal, so large integers and decimals keep
        // full precision instead of passing through double.
        JsonToken.NUMBER -> BigDecimal(reader.nextString())
        JsonToken.BOOLEAN -> reader.nextBoolean()
        // JSON null becomes JSONObject.NULL so it can be stored in JSONObject and JSONArray.
        JsonToken.NULL -> reader.nextNull().let { JSONObject.NULL }
        else -> throw IllegalStateException("Invalid JSON token")
    }
}
