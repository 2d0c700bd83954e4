/*
 * Wraps the chat, AI and marketing-video server endpoints as suspend functions that mostly return
 * JSON objects. Most methods build a path and an optional JSON body, pass them to call, and hand
 * the result to obj. uploadAiAsset builds its own OkHttp request instead: it reads a bearer token
 * from AuthStore, sends the raw bytes, and runs on the IO dispatcher. Its failures surface as
 * ChatApiException, and both a 401 status and an UNAUTHORIZED server code map to code
 * UNAUTHORIZED.
 */
package com.elvozo.app.chat.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ChatApi(private val client: OkHttpClient) {
    /** 语音消息转文字 */
    suspend fun transcribeMessage(messageId: Long): JSONObject =
        obj(call("/api/business/messages/$messageId/transcribe", method = "POST"))

    /** AI 录音转写：提交 data URL 与 mime 给服务端转写。 */
    suspend fun transcribeAiAudio(dataUrl: String, mime: String): JSONObject =
        obj(call("/api/business/ai/voice-transcribe", method = "POST", body = JSONObject().put("data", dataUrl).put("mime", mime)))

    /** 上传 AI 素材；需已登录，返回响应中的 data 对象。 */
    suspend fun uploadAiAsset(bytes: ByteArray, mime: String, name: String, purpose: String): JSONObject {
        val snapshot = AuthStore.snapshot()
        // The login check runs before any network work. A userId of 0 or less, or a null or blank
        // token, fails at once with a 401-style exception.
        if (snapshot.userId <= 0 || snapshot.token.isNullOrBlank()) throw ChatApiException("UNAUTHORIZED", 401, "请先登录")
        return withContext(Dispatchers.IO) {
            // name and purpose travel as query parameters because the body carries only the raw
            // bytes.
            val url = full("/api/business/ai/assets").toHttpUrl().newBuilder()
                .addQueryParameter("name", name)
                .addQueryParameter("purpose", purpose)
                .build()
            val request = Request.Builder().url(url)
                .header("Authorization", "Bearer ${snapshot.token}")
                .post(bytes.toRequestBody(mime.toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                val rawText = response.body?.string()
                // An empty or non-JSON body yields a null raw. parse still receives the status
                // code, so a failure message is always available.
                val raw = runCatching { JSONObject(rawText.orEmpty()) }.getOrNull()
                val failure = ChatFailureData.parse(response.code, raw)
                if (response.code == 401 || failure.code == "UNAUTHORIZED") {
                    // The session notice is recorded only for a SESSION_REPLACED code that comes
                    // with a 401 status.
                    if (failure.code == "SESSION_REPLACED") SessionRevocationNotice.remember(failure.message)
                    throw ChatApiException("UNAUTHORIZED", response.code, failure.message)
                }
                // A 200 response with ok false still throws, using the server's failure code.
                if (response.code !in 200..299 || raw == null || !raw.optBoolean("ok")) {
                    throw ChatApiException(failure.code, response.code, failure.message)
                }
                raw.optJSONObject("data") ?: throw ChatApiException("INVALID_RESPONSE", response.code, "素材上传响应格式错误")
            }
        }
    }

    /** 请求素材转写，附带期望的版本号。 */
    suspend fun transcribeAiAsset(assetId: String, expectedRevision: Long): JSONObject =
        obj(call("/api/business/ai/assets/${assetId}/transcription", method = "POST", body = JSONObject().put("expectedRevision", expectedRevision)))

    /** 查询营销视频任务；jobId 只允许字母、数字与连字符，最长 80 位。 */
    suspend fun getMarketingVideoJob(jobId: String): JSONObject {
        // For example, "job-42" passes, while "a/b" or an 81-character id fails before any request
        // is sent. This keeps the id from changing the path.
        require(jobId.matches(Regex("[A-Za-z0-9-]{1,80}"))) { "视频任务编号无效" }
        return obj(call("/api/marketing-video/jobs/$jobId"))
    }

    /** 分页拉取营销视频任务；负页码按 0 处理。 */
    suspend fun listMarketingVideoJobs(page: Int = 0): JSONObject =
        obj(call("/api/marketing-video/jobs?page=${page.coerceAtLeast(0)}"))

    suspend fun getFavorites(beforeId: Long? = null, limit: Int = 50): JSONObject =
        obj(
            call(
                buildString {
                    append("/api/business/messages/favorites?limit=$limit")
                    // A null or non-positive beforeId is left out, which requests the first page.
                    // limit is sent unchanged.
                    if (beforeId != null && beforeId > 0) append("&beforeId=$beforeId")
                },
            ),
        )
    suspend fun addHighlight(conversationId: Long, messageId: Long): JSONObject =
        obj(call("/api/business/conversations/$conversationId/highlights", method = "POST", body = JSONObject().put("message_id", messageId)))
    suspend fun removeHighlight(conversationId: Long, messageId: Long) {
        // The response is discarded, so only a failure from call reaches the caller.
        call("/api/business/conversations/$conversationId/highlights/$messageId", method = "DELETE")
    }
}
