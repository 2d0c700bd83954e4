/*
 * Wraps the chat backend's HTTP endpoints. Each public method picks a path, a verb and a JSON
 * body, sends them through call, and passes the returned data value to parsers for phrase
 * settings, suggestions, learning resets and phrase resolution. Every request goes through
 * callUsing. It checks that the logged-in identity still matches operatorId, adds the identity and
 * bearer headers, runs the call, and turns non-2xx replies into ChatApiException. A 401 fires
 * onUnauthorized at most once until resetAuth is called.
 */
package com.elvozo.app.chat.net

import android.content.Context
import android.os.SystemClock
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.ai.NativeAiTransport
import com.elvozo.app.chat.ai.OkHttpNativeAiTransport
import com.elvozo.app.chat.ui.NativeAiLearningClear
import com.elvozo.app.chat.ui.NativeAiPreferencesData
import com.elvozo.app.chat.ui.NativeChatPhraseData
import com.elvozo.app.chat.ui.NativePhraseCandidates
import com.elvozo.app.chat.ui.NativePhraseCapabilities
import com.elvozo.app.chat.ui.NativePhraseLearningClear
import com.elvozo.app.chat.ui.NativePhraseResolution
import com.elvozo.app.chat.ui.NativePhraseSettings
import com.elvozo.app.chat.ui.NativePrivatePanelData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ChatApi(
    private val ctx: Context,
    private val identityId: Long,
    private val operatorId: Long,
    private val client: OkHttpClient,
) {

    /**
     * A null body reads the settings with GET, and a non-null body is sent as a PATCH; both
     * responses are parsed into settings plus capabilities.
     */
    suspend fun phraseSettings(body: JSONObject?): Pair<NativePhraseSettings, NativePhraseCapabilities> {
        val result = call(
            "/api/business/my-input-assistance-settings",
            if (body == null) "GET" else "PATCH",
            body,
        )
        val data = phraseObject(result)
        NativePrivatePanelData.number(data, "serverNowMs")
        val settings = NativeChatPhraseData.settingsEnvelope(data)
        // getJSONObject throws if the response has no capabilities object, so a malformed reply
        // surfaces as a JSONException instead of default capabilities.
        return settings to NativeChatPhraseData.capabilities(data.getJSONObject("capabilities"))
    }

    suspend fun clearPhraseLearning(body: JSONObject?): NativePhraseLearningClear =
        NativeChatPhraseData.clearLearning(
            phraseObject(call("/api/business/my-input-assistance-settings/clear-learning", "POST", body)),
        )

    /**
     * userId is given only to the parser together with the response; it is not put into the
     * request.
     */
    suspend fun clearAiLearning(body: JSONObject?, userId: Long): NativeAiLearningClear =
        NativeAiPreferencesData.clearLearning(
            phraseObject(call("/api/business/ai/profile/clear-learning", "POST", body)),
            userId,
        )

    suspend fun inputPhraseSuggestions(
        conversationId: Long,
        text: String,
        composing: Boolean,
    ): NativePhraseCandidates {
        val body = NativeChatPhraseData.inputBody(conversationId, text, composing)
        return NativeChatPhraseData.suggestions(
            phraseObject(call("/api/business/ai/input-assistance", "POST", body)),
        )
    }

    suspend fun resolveChatPhrase(
        conversationId: Long,
        id: String,
        version: Long,
        operationId: String,
        storeId: Long?,
        learningRevision: Long,
    ): NativePhraseResolution {
        // storeId is left out of the request body and is passed only to the resolution parser,
        // along with the other request fields.
        val body = NativeChatPhraseData.resolveBody(conversationId, id, version, operationId, learningRevision)
        val result = call("/api/business/chat-phrases/resolve", "POST", body)
        return NativeChatPhraseData.resolution(
            phraseObject(result), conversationId, id, version, storeId, learningRevision,
        )
    }

    // 401 通知句柄；authNotified 在 resetAuth 之前保证只通知一次。
    @Volatile private var authNotified = false
    /**
     * Receives the raw 401 response body; its Boolean result is ignored by callUsing.
     */
    @Volatile var onUnauthorized: ((String) -> Boolean)? = null
    /**
     * Re-arms the one-shot 401 notification, so the owner must call this after a re-login to hear
     * about a later expiry.
     */
    fun resetAuth() { authNotified = false }

    private fun full(path: String) = ServerConfig.origin(ctx) + path

    fun nativeAiTransport(): NativeAiTransport = OkHttpNativeAiTransport(ServerConfig.origin(ctx), client)

    /** 底层 HTTP 调用。 */
    suspend fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        expectedIdentity: AuthStore.Snapshot? = null,
    ): Any? = callUsing(client, path, method, body, expectedIdentity)

    private suspend fun callUsing(
        requestClient: OkHttpClient,
        path: String,
        method: String,
        body: JSONObject?,
        expectedIdentity: AuthStore.Snapshot?,
    ): Any? {
        // With no expected identity the current snapshot is used, so only an explicitly passed
        // snapshot can go stale and raise IDENTITY_CHANGED.
        val identity = expectedIdentity ?: AuthStore.snapshot()
        if (expectedIdentity != null && !AuthStore.isCurrentIdentity(expectedIdentity)) {
            throw ChatApiException(
                "IDENTITY_CHANGED", 403,
                "登录身份已改变，请重新选择附件",
            )
        }
        val token = identity.token
        // Even the current snapshot must belong to operatorId; this instance is bound to one
        // account and refuses to send once another user is logged in.
        if (operatorId != identity.userId) {
            throw ChatApiException("FORBIDDEN", 403, "登录账号已更换，请重新进入身份")
        }
        // A given JSON body is always sent. Otherwise GET, HEAD and DELETE go without a body,
        // while POST, PATCH and other verbs get an empty JSON body, because OkHttp rejects a null
        // body for those methods.
        val reqBody = when {
            body != null -> body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            method == "GET" || method == "HEAD" || method == "DELETE" -> null
            else -> "".toRequestBody("application/json; charset=utf-8".toMediaType())
        }
        val req = Request.Builder().url(full(path)).method(method, reqBody).apply {
            // 经营身份头
            if (identityId > 0 && OperatingIdentity.socialPath(path)) {
                // Added only for a positive identityId and a path that socialPath accepts.
                header("X-Elvozo-Identity", identityId.toString())
            }
            // A missing or blank token still sends a bare "Bearer" header rather than omitting it.
            header("Authorization", if (token.isNullOrBlank()) "Bearer" else "Bearer $token")
        }.build()
        val t0 = SystemClock.elapsedRealtime()
        val r = try {
            val call = requestClient.newCall(req)
            CancellableCall.execute(call)
        } catch (error: IOException) {
            // The query string is cut from the logged path; for example "/api/x?q=1" is logged as
            // "/api/x".
            val host = path.substringBefore('?')
            ChatLog.w(
                "http:$method $host failed after " +
                    "${SystemClock.elapsedRealtime() - t0}ms " +
                    "${error.javaClass.simpleName}: ${error.message}",
            )
            // Rethrown after logging, so callers see the original IOException.
            throw error
        }
        // 在 IO 线程读取并解析响应
        return withContext(Dispatchers.IO) {
            r.use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    if (resp.code == 401) {
                        // The notification is skipped when it was already sent, or when an
                        // expected identity is no longer current, so a stale request cannot act on
                        // a newer session; the exception is thrown either way.
                        if (!authNotified &&
                            (expectedIdentity == null || AuthStore.isCurrentIdentity(expectedIdentity))
                        ) {
                            authNotified = true
                            onUnauthorized?.invoke(text)
                        }
                        throw ChatApiException(
                            "UNAUTHORIZED", 401, "登录已过期",
                        )
                    }
                    // A non-JSON error body gives an empty code and the message "请求失败：<status>",
                    // for example "请求失败：500". A JSON body without a message yields an empty
                    // message.
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    throw ChatApiException(
                        json?.optString("code").orEmpty(), resp.code,
                        json?.optString("message") ?: "请求失败：${resp.code}",
                    )
                }
                // A successful body that isn't JSON becomes an empty object, so the result is
                // null. Otherwise the result is the raw data field, which may be an object, an
                // array or a primitive.
                val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                parsed.opt("data")
            }
        }
    }

}
