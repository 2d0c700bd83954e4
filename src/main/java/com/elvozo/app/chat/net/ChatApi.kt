/*
 * Builds the HTTP clients the chat screens use, and sends standalone QR inspection, QR resolution
 * and friend requests to the app's own server. One base client adds the stored bearer token only
 * to requests under the configured origin, and removes auth headers from requests to any other
 * host. The other clients copy the base client with different timeouts. The QR calls check the
 * login, run the multipart request on the IO dispatcher, then pass through qrResponse. qrResponse
 * caps the body size, turns failures into ChatApiException and checks the signed-in identity
 * before and after the call.
 */
package com.elvozo.app.chat.net

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.ai.NativeAiTransport
import com.elvozo.app.chat.ai.OkHttpNativeAiTransport
import com.elvozo.app.chat.data.StoreReceiveResult
import com.elvozo.app.chat.data.StoreReceptionData
import com.elvozo.app.chat.data.StoreReceptionSnapshot
import com.elvozo.app.chat.ui.GroupApplicationCapabilities
import com.elvozo.app.chat.ui.GroupApplicationPage
import com.elvozo.app.chat.ui.NativeAiLearningClear
import com.elvozo.app.chat.ui.NativeAiPreferencesData
import com.elvozo.app.chat.ui.NativeChatPhrase
import com.elvozo.app.chat.ui.NativeChatPhraseData
import com.elvozo.app.chat.ui.NativeChatQrData
import com.elvozo.app.chat.ui.NativeDirectoryGroup
import com.elvozo.app.chat.ui.NativeGroupApplication
import com.elvozo.app.chat.ui.NativeGroupApplicationData
import com.elvozo.app.chat.ui.NativeGroupDirectoryData
import com.elvozo.app.chat.ui.NativeLocalQrImage
import com.elvozo.app.chat.ui.NativeLocalQrInspection
import com.elvozo.app.chat.ui.NativeLocalQrResolution
import com.elvozo.app.chat.ui.NativePhraseCandidates
import com.elvozo.app.chat.ui.NativePhraseCapabilities
import com.elvozo.app.chat.ui.NativePhraseLearningClear
import com.elvozo.app.chat.ui.NativePhraseLibrary
import com.elvozo.app.chat.ui.NativePhraseResolution
import com.elvozo.app.chat.ui.NativePhraseSettings
import com.elvozo.app.chat.ui.NativePlatformAccess
import com.elvozo.app.chat.ui.NativePrivateImageData
import com.elvozo.app.chat.ui.NativePrivatePanelData
import com.elvozo.app.chat.ui.NativeQrChoice
import com.elvozo.app.chat.ui.NativeQrInspection
import com.elvozo.app.chat.ui.NativeQrResolution
import com.elvozo.app.chat.ui.NativeQrSource
import com.elvozo.app.chat.ui.NativeStandaloneQrData
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChatApi(private val ctx: Context, val identityId: Long = 0L) {
    /**
     * The callback receives the token of the identity that got the 401. A true result sets
     * authNotified, so later 401s on this instance do not call it again.
     */
    @Volatile var onUnauthorized: ((String?) -> Boolean)? = null
    @Volatile internal var authNotified: Boolean = false
    /**
     * An identity session stays bound to the account that opened it; the shared instance
     * (identity 0, built once at start, maybe before any login) acts for whoever is signed in.
     */
    private val boundOperator = AuthStore.userId()
    private val operatorId: Long get() = if (identityId > 0L) boundOperator else AuthStore.userId()

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            val url = chain.request().url.toString()
            // The origin is matched together with a trailing slash, so a URL that only starts with
            // the same host text does not receive the token.
            if (url.startsWith(ServerConfig.origin(ctx) + "/")) {
                // An Authorization header the caller already set, as requestQrFriend does, is kept
                // instead of being replaced by the stored token.
                if (chain.request().header("Authorization") == null) {
                    AuthStore.token()?.takeIf(String::isNotBlank)?.let { token ->
                        request.header("Authorization", "Bearer $token")
                    }
                }
            } else {
                // These headers are removed even when the caller set them, so they never reach
                // another host.
                request.removeHeader("Authorization")
                request.removeHeader("X-Elvozo-Identity")
            }
            chain.proceed(request.build())
        }
        .build()

    val textSendClient: OkHttpClient = TextSendTransport.create(client)

    /**
     * newBuilder keeps the interceptor above and changes only the timeouts. For example, a
     * download may wait up to 60 s between reads but must finish within 90 s in total.
     */
    private val downloadClient = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()
    private val videoUploadClient: OkHttpClient = client.newBuilder()
        .readTimeout(150, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
    /** Redirects are returned to the caller instead of being followed. */
    private val signedUrlClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    internal suspend fun inspectStandaloneQr(image: NativeLocalQrImage): NativeLocalQrInspection =
        NativeStandaloneQrData.inspection(
            qrMultipart("/api/business/qr/inspect", image, emptyMap()),
            image.source,
        )

    internal suspend fun resolveStandaloneQr(
        image: NativeLocalQrImage,
        choice: NativeQrChoice,
    ): NativeLocalQrResolution {
        // choiceId must be exactly 64 lowercase hex characters. A failed check throws
        // IllegalArgumentException before any request is sent.
        require(choice.choiceId.matches(Regex("[a-f0-9]{64}")) && choice.kind != "unsupported")
        return NativeStandaloneQrData.resolution(
            qrMultipart(
                "/api/business/qr/resolve",
                image,
                mapOf(
                    "imageSha256" to image.source.imageSha256,
                    "choiceId" to choice.choiceId,
                ),
            ),
            image.source,
            choice,
        )
    }

    private suspend fun qrMultipart(
        path: String,
        image: NativeLocalQrImage,
        fields: Map<String, String>,
    ): JSONObject {
        // The snapshot taken here is the identity that qrResponse checks before and after the
        // call.
        val snapshot = AuthStore.snapshot()
        if (snapshot.userId <= 0 || snapshot.token.isNullOrBlank()) throw ChatApiException("UNAUTHORIZED", 401, "请先登录")
        return withContext(Dispatchers.IO) { qrMultipartRequest(path, fields, snapshot, image) }
    }

    internal suspend fun qrResponse(request: Request, identity: AuthStore.Snapshot): JSONObject {
        if (!AuthStore.isCurrentIdentity(identity)) {
            throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新识别")
        }
        return withContext(Dispatchers.IO) {
            CancellableCall.execute(client.newCall(request)).use { response ->
                val body = response.body?.byteStream()?.use {
                    // The body is read up to 1,048,576 bytes. A missing body throws
                    // IllegalStateException.
                    NativePrivateImageData.boundedBytes(it, 1_048_576)
                } ?: error("识码响应为空")
                // If the body is not JSON, json becomes null and the failure is parsed from the
                // status code alone.
                val json = runCatching { JSONObject(body.decodeToString()) }.getOrNull()
                val failure = ChatFailureData.parse(response.code, json)
                if (response.code == 401 || failure.code == "UNAUTHORIZED") {
                    // The callback runs only if this identity is still signed in, so a late 401
                    // for an earlier login cannot sign out the current one.
                    if (!authNotified && AuthStore.isCurrentIdentity(identity)) {
                        authNotified = onUnauthorized?.invoke(identity.token) == true
                    }
                    if (failure.code == "SESSION_REPLACED") SessionRevocationNotice.remember(failure.message)
                    throw ChatApiException("UNAUTHORIZED", response.code, failure.message)
                }
                // Success needs both a 2xx status and an "ok" field that is literally true.
                if (!response.isSuccessful || json?.opt("ok") != true) {
                    throw ChatApiException(failure.code, response.code, failure.message)
                }
                // This check runs again after the reply, so data fetched for an earlier login is
                // never returned.
                if (!AuthStore.isCurrentIdentity(identity)) {
                    throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新选择图片")
                }
                json.optJSONObject("data") ?: error("识码响应格式错误")
            }
        }
    }

    suspend fun requestQrFriend(userId: Long, actor: AuthStore.Snapshot): String {
        require(userId > 0)
        val request = Request.Builder().url(full("/api/business/friends/requests"))
            .header("Authorization", "Bearer ${actor.token}")
            .post(JSONObject().put("userId", userId).toString().toRequestBody("application/json".toMediaType()))
            .build()
        val data = qrResponse(request, actor)
        require(AuthStore.isCurrentIdentity(actor)) { "登录身份已改变" }
        val low = data.getLong("userLowId"); val high = data.getLong("userHighId")
        // Low and high are compared as a set, so their order does not matter. For example, actor 7
        // and target 3 accept low 3 with high 7.
        require(setOf(low, high) == setOf(actor.userId, userId) &&
            data.opt("status") in setOf("pending", "accepted") && data.getLong("friendshipId") > 0) { "好友申请结果未确认" }
        return if (data.getString("status") == "pending") "好友申请已提交，等待对方审核"
        else "你们已是好友，请从通讯录打开已有会话"
    }

    /*
     * Wraps the chat backend's HTTP endpoints. Each public method picks a path, a verb and a JSON
     * body, sends them through call, and passes the returned data value to parsers for phrase
     * settings, suggestions, learning resets and phrase resolution. Every request goes through
     * callUsing. It checks that the logged-in identity still matches operatorId, adds the identity and
     * bearer headers, runs the call, and turns non-2xx replies into ChatApiException. A 401 fires
     * onUnauthorized at most once until resetAuth is called.
     */
    /**
     * A null body reads the settings with GET, and a non-null body is sent as a PATCH; both
     * responses are parsed into settings plus capabilities.
     */
    internal suspend fun phraseSettings(body: JSONObject?): Pair<NativePhraseSettings, NativePhraseCapabilities> {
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

    internal suspend fun clearPhraseLearning(body: JSONObject?): NativePhraseLearningClear =
        NativeChatPhraseData.clearLearning(
            phraseObject(call("/api/business/my-input-assistance-settings/clear-learning", "POST", body)),
        )

    /**
     * userId is given only to the parser together with the response; it is not put into the
     * request.
     */
    internal suspend fun clearAiLearning(body: JSONObject?, userId: Long): NativeAiLearningClear =
        NativeAiPreferencesData.clearLearning(
            phraseObject(call("/api/business/ai/profile/clear-learning", "POST", body)),
            userId,
        )

    internal suspend fun inputPhraseSuggestions(
        conversationId: Long,
        text: String,
        composing: Boolean,
    ): NativePhraseCandidates {
        val body = NativeChatPhraseData.inputBody(conversationId, text, composing)
        return NativeChatPhraseData.suggestions(
            phraseObject(call("/api/business/ai/input-assistance", "POST", body)),
        )
    }

    internal suspend fun resolveChatPhrase(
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
    /**
     * Re-arms the one-shot 401 notification, so the owner must call this after a re-login to hear
     * about a later expiry.
     */
    fun resetAuth() { authNotified = false }

    internal fun full(path: String) = ServerConfig.origin(ctx) + path

    internal fun nativeAiTransport(): NativeAiTransport = OkHttpNativeAiTransport(ServerConfig.origin(ctx), client)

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
                        // A session replaced on another device leaves its notice for the login screen.
                        SessionRevocationNotice.remember(SessionRevocationNotice.from(runCatching { JSONObject(text) }.getOrNull()))
                        // The notification is skipped when it was already sent, or when an
                        // expected identity is no longer current, so a stale request cannot act on
                        // a newer session; the exception is thrown either way.
                        if (!authNotified &&
                            (expectedIdentity == null || AuthStore.isCurrentIdentity(expectedIdentity))
                        ) {
                            authNotified = onUnauthorized?.invoke(token) == true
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

    /*
     * Wraps the messaging-domain HTTP endpoints for one session, bound to a Context, an acting
     * identity and the operator who opened it. The attachment methods run synchronously on the two
     * injected OkHttp clients and refuse to run once the stored login user differs from operatorId.
     * The suspend endpoints go through call and reshape its JSON into arrays, objects or UI parse
     * results. The identity header is added only when identityId is positive and the path passes
     * OperatingIdentity.socialPath.
     */
    /**
     * 消息域 HTTP 客户端。
     * suspend 函数须在协程中调用。
     */
    /** 下载附件；相对路径先补全为完整地址。 */
    fun download(attachmentUrl: String): Response {
        // 登录账号已更换时拒绝以旧身份下载。
        if (identityId > 0L && operatorId != AuthStore.userId()) {
            // The check applies only when identityId is positive, so with the default 0 a download
            // proceeds whoever is logged in.
            throw ChatApiException("FORBIDDEN", 403, "登录账号已更换，请重新进入身份")
        }
        // Any string starting with "http", including "https", is used as given, while "/files/a.png"
        // goes through full first.
        val url = if (attachmentUrl.startsWith("http")) attachmentUrl else full(attachmentUrl)
        val req = Request.Builder().url(url)
        // 仅同源的社交路径带上当前身份。
        if (url.startsWith(ServerConfig.origin(ctx) + "/") && identityId > 0L) {
            val path = URI(url).path
            if (OperatingIdentity.socialPath(path)) req.header("X-Elvozo-Identity", identityId.toString())
        }
        // The Response is returned open, so the caller must close it.
        return downloadClient.newCall(req.build()).execute()
    }

    /**
     * Returns the redirect target of the attachment endpoint, or null when the server answers 2xx
     * without redirecting. The Location is read only if signedUrlClient returns the 3xx itself instead
     * of following it.
     */
    fun signedAttachmentUrl(messageId: Long, cover: Boolean = false): String? {
        if (messageId <= 0L) throw IllegalArgumentException("消息号无效")
        if (identityId > 0L && operatorId != AuthStore.userId()) {
            throw ChatApiException("FORBIDDEN", 403, "登录账号已更换，请重新进入身份")
        }
        val path = "/api/business/messages/$messageId/attachment" + if (cover) "?variant=cover" else ""
        val req = Request.Builder().url(full(path))
        if (identityId > 0L && OperatingIdentity.socialPath(path)) {
            req.header("X-Elvozo-Identity", identityId.toString())
        }
        signedUrlClient.newCall(req.build()).execute().use { response ->
            if (!response.isRedirect) {
                // A redirect skips this branch, while any other non-2xx code, such as 404, becomes
                // MEDIA_URL_FAILED carrying that code.
                if (!response.isSuccessful) {
                    throw ChatApiException("MEDIA_URL_FAILED", response.code, "视频地址获取失败（${response.code}）")
                }
                return null
            }
            // 跳转目标按请求地址解析为绝对地址。
            val location = response.header("Location")
                ?.takeIf { it.isNotBlank() }
                ?: throw ChatApiException("MEDIA_URL_FAILED", response.code, "视频地址响应缺少跳转地址")
            // A relative Location such as "/m/1.mp4" is resolved against the request URL, and resolve
            // gives null when it cannot parse the result.
            return response.request.url.resolve(location)?.toString()
                ?: throw ChatApiException("MEDIA_URL_FAILED", response.code, "视频地址无效")
        }
    }

    /**
     * A non-object reply becomes an empty object, so callers see missing fields rather than a cast
     * failure.
     */
    private fun obj(d: Any?): JSONObject = d as? JSONObject ?: JSONObject()

    /** Throws a checked failure (such as ChatApiException) as it is; a RuntimeException is returned to be thrown. */
    private fun rethrow(thrown: Throwable): RuntimeException = thrown as? RuntimeException ?: throw thrown

    /**
     * Sends one part of a ticketed upload to [url] (relative URLs hang off the origin), as a
     * resumable-upload creation request: `Upload-Complete: ?1` on the last part.
     */
    suspend fun uploadPart(
        url: String,
        expectedIdentity: AuthStore.Snapshot,
        body: RequestBody,
        filename: String? = null,
        complete: Boolean,
    ) {
        if (!AuthStore.isCurrentIdentity(expectedIdentity)) {
            throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新选择附件")
        }
        val request = Request.Builder().url(if (url.startsWith("http")) url else full(url))
            .header("Upload-Complete", if (complete) "?1" else "?0")
            .apply {
                filename?.let { header("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(it, "UTF-8").replace("+", "%20")) }
            }
            .post(body).build()
        val response = withContext(Dispatchers.IO) { CancellableCall.execute(videoUploadClient.newCall(request)) }
        response.use {
            if (!it.isSuccessful) {
                val failure = ChatFailureData.parse(it.code, ChatResponseData.envelope(it.body?.string().orEmpty()))
                throw ChatApiException(failure.code, it.code, failure.message)
            }
        }
    }

    /** GET /api/business/conversations */
    suspend fun getConversations(): JSONArray {
        val d = call("/api/business/conversations")
        if (d is JSONArray) return d
        // Both a bare array and a wrapper {"conversations": [...]} are accepted.
        if (d is JSONObject) return d.optJSONArray("conversations")
            ?: throw IllegalStateException("会话列表响应缺少 conversations")
        throw IllegalStateException("会话列表响应格式错误")
    }

    /** GET /api/lottery/latest */
    suspend fun getLatestDraws(): JSONObject = obj(call("/api/lottery/latest"))

    /** GET /api/business/me：独立确认当前授权仍对应原登录身份。 */
    suspend fun refreshCurrentUserVersion(): AuthStore.WriteResult? = try {
        // The snapshot is read once, so the token, user id, name and revision all describe the same
        // login.
        val snapshot = AuthStore.snapshot()
        val token = snapshot.token?.takeIf(String::isNotBlank)
        if (token == null) {
            null
        } else {
            // 请求绑定登录快照，保存时再按身份版本校验。
            val response = call("/api/business/me", expectedIdentity = snapshot)
            // Accepts either {"user": {...}} or the user object at the top level.
            val user = (response as? JSONObject)
                ?.let { wrapper -> wrapper.optJSONObject("user") ?: wrapper }
                ?: throw ChatApiException("INVALID_RESPONSE", 200, "当前账号身份响应格式错误")
            // 响应中的用户 id 须与登录快照一致。
            val confirmedUserId = user.optLong("id").takeIf { it > 0L && it == snapshot.userId }
                ?: throw ChatApiException("IDENTITY_CHANGED", 403, "登录账号已改变，请重新进入聊天")
            // The first non-blank name wins, and the literal "null" is skipped. With no usable name it
            // falls back to the snapshot name, or "" if that is null.
            val displayName = sequenceOf("displayName", "username", "userName")
                .map { user.optString(it).trim() }
                .firstOrNull { it.isNotBlank() && it != "null" } ?: snapshot.userName.orEmpty()
            val lotteryVersion = when {
                user.has("lotteryVersion") -> user.optString("lotteryVersion", "unknown")
                user.has("lottery_version") -> user.optString("lottery_version", "unknown")
                // 两个字段都缺失时保留登录快照中的版本。
                else -> snapshot.lotteryVersion
            }
            // The snapshot's identityRevision goes with the save, tying the write to the login this
            // request was made under.
            AuthStore.saveIfCurrent(
                ctx = ctx, token = token, userId = confirmedUserId,
                displayName = displayName, lotteryVersion = lotteryVersion,
                expectedRevision = snapshot.identityRevision,
            )
        }
    } catch (thrown: Throwable) {
        throw rethrow(thrown)
    }

    /** GET /api/business/account/account-center，解析为平台入口。 */
    suspend fun platformAccess(): NativePlatformAccess =
        NativePlatformAccess.parseAccountCenter(obj(call("/api/business/account/account-center")))

    /** 查询群号 — GET /api/business/group-directory/:groupNumber。 */
    suspend fun groupDirectory(number: String): NativeDirectoryGroup {
        val groupNumber = NativeGroupDirectoryData.number(number)
        val body = call("/api/business/group-directory/$groupNumber") as? JSONObject
            ?: throw IllegalArgumentException("群号查询响应格式错误")
        return NativeGroupDirectoryData.lookup(body, groupNumber)
    }

    /** 入群申请 — POST /api/business/group-directory/:groupNumber/join-requests。 */
    suspend fun requestGroupDirectoryJoin(number: String): NativeDirectoryGroup {
        val groupNumber = NativeGroupDirectoryData.number(number)
        val body = call("/api/business/group-directory/$groupNumber/join-requests", "POST") as? JSONObject
            ?: throw IllegalArgumentException("入群申请结果未确认")
        return NativeGroupDirectoryData.joinResult(body, groupNumber)
    }

    /**
     * Unlike obj, a non-object reply here throws instead of becoming an empty object.
     */
    private fun applicationObject(value: Any?): JSONObject =
        value as? JSONObject ?: throw IllegalArgumentException("建群申请响应格式错误")

    /** GET /api/business/group-applications/capabilities */
    suspend fun groupApplicationCapabilities(): GroupApplicationCapabilities =
        NativeGroupApplicationData.capabilities(
            applicationObject(call("/api/business/group-applications/capabilities")),
        )

    /*
     * Sends requests to the business chat endpoints to join a group by number, inspect and resolve QR
     * codes in chat messages, and read or write chat phrases, then turns the JSON replies into the
     * UI's native types. Each method checks its ids first, hands a path to call (or a built request to
     * qrResponse), and passes the reply to a NativeChat*Data parser. Conversation phrase lookups share
     * phraseCache: chatPhrases fills it after each parse, and cachedChatPhrases only reads it. A cache
     * hit therefore needs an earlier chatPhrases call with the same arguments.
     */
    suspend fun requestQrGroup(number: String, actor: AuthStore.Snapshot): NativeDirectoryGroup {
        // Only 5 to 8 ASCII digits pass, so "12345" is accepted while "1234" or "12a45" throw
        // IllegalArgumentException before any request is built. This keeps the number a plain
        // digit segment in the path.
        require(number.matches(Regex("[0-9]{5,8}")))
        val request = Request.Builder()
            .url(full("/api/business/group-directory/$number/join-requests"))
            .header("Authorization", "Bearer ${actor.token}")
            .post("".toRequestBody("application/json".toMediaType()))
            .build()
        return NativeGroupDirectoryData.joinResult(qrResponse(request, actor), number)
    }

    suspend fun inspectChatQr(
        cid: Long,
        mid: Long,
        version: Long
    ): NativeQrInspection {
        // All three ids must be positive. Zero or a negative value fails here, before any network
        // call.
        require(cid > 0L && mid > 0L && version > 0L)
        return NativeChatQrData.inspection(
            call(
                "/api/business/conversations/$cid/messages/$mid/qr/inspect",
                "POST",
                NativeChatQrData.inspectionBody(version)
            ) as? JSONObject ?: error("二维码响应格式错误"),
            cid,
            mid,
            version
        )
    }

    suspend fun resolveChatQr(
        source: NativeQrSource,
        choice: NativeQrChoice
    ): NativeQrResolution {
        require(source.conversationId > 0L && source.messageId > 0L)
        return NativeChatQrData.resolution(
            call(
                "/api/business/conversations/${source.conversationId}/messages/${source.messageId}/qr/resolve",
                "POST",
                NativeChatQrData.resolveBody(source, choice)
            ) as? JSONObject ?: error("二维码响应格式错误"),
            source,
            choice
        )
    }

    private fun phraseObject(value: Any?): JSONObject {
        return value as? JSONObject ?: error("服务器短句响应格式错误")
    }

    /**
     * Entries are keyed by phraseCacheKey. A later load with the same key replaces an entry, and
     * nothing here removes one.
     */
    private val phraseCache = ConcurrentHashMap<String, PhraseCacheEntry>()

    private fun phraseCacheKey(
        conversationId: Long,
        storeId: Long?,
        scene: String,
        query: String
    ) =
        listOf(conversationId, storeId ?: 0L, scene, query).joinToString("|")

    internal fun cachedChatPhrases(
        conversationId: Long,
        storeId: Long? = null,
        scene: String = "",
        query: String = "",
        maxAgeMs: Long = 30_000L
    ): NativePhraseLibrary? {
        val entry = phraseCache[phraseCacheKey(conversationId, storeId, scene, query)]
        // An entry is fresh while its age is at most maxAgeMs. With the default of 30000, an entry
        // loaded at 100000 ms is returned at 130000 ms and ignored at 130001 ms. elapsedRealtime
        // keeps ages unaffected by wall-clock changes.
        return entry?.takeIf { SystemClock.elapsedRealtime() - it.loadedAt <= maxAgeMs }?.value
    }

    internal suspend fun chatPhrases(
        conversationId: Long,
        storeId: Long? = null,
        scene: String = "",
        query: String = ""
    ): NativePhraseLibrary {
        require(conversationId > 0L)
        // Scene and query are URL-encoded for the query string, but the cache key uses their raw
        // values.
        val encodedScene = URLEncoder.encode(scene, "UTF-8")
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val response = call(
            "/api/business/chat-phrases?conversationId=$conversationId&scene=$encodedScene&query=$encodedQuery"
        )
        // The cache is written only after parsing succeeds. A failed call or a bad reply leaves
        // any older entry in place.
        return NativeChatPhraseData.library(phraseObject(response), storeId = storeId).also {
            phraseCache[phraseCacheKey(conversationId, storeId, scene, query)] =
                PhraseCacheEntry(SystemClock.elapsedRealtime(), it)
        }
    }

    internal suspend fun personalChatPhrases(): NativePhraseLibrary {
        return NativeChatPhraseData.library(phraseObject(call("/api/business/my-chat-phrases")), "personal")
    }

    internal suspend fun storeChatPhrases(storeId: Long): NativePhraseLibrary {
        require(storeId > 0L)
        return NativeChatPhraseData.library(
            phraseObject(call("/api/business/stores/$storeId/chat-phrases")),
            "store",
            storeId
        )
    }

    internal suspend fun writeChatPhrase(
        storeId: Long?,
        recordId: Long?,
        method: String,
        body: JSONObject
    ): NativeChatPhrase {
        val allowed = setOf("POST", "PATCH", "DELETE")
        // POST must come without a recordId, and PATCH or DELETE must come with one. For example,
        // PATCH with a null recordId throws here.
        require(method in allowed && (recordId == null) == (method == "POST"))
        // A null storeId targets the personal phrase list. A store id must be positive.
        val root = if (storeId == null) "/api/business/my-chat-phrases" else {
            require(storeId > 0L)
            "/api/business/stores/$storeId/chat-phrases"
        }
        val path = if (recordId == null) root else "$root/$recordId"
        val value = phraseObject(call(path, method, body))
        NativePrivatePanelData.flag(value, "replayed")
        // The reply must contain an "item" object, or getJSONObject throws JSONException. The
        // item's scope follows storeId.
        return NativeChatPhraseData.item(
            value.getJSONObject("item"),
            if (storeId == null) "personal" else "store",
            storeId
        )
    }

    /*
     * Builds request paths and JSON bodies for group applications, store reception tickets and social
     * and friend endpoints. Each method sends its request through call and passes the reply to a
     * data-layer parser, or returns it as JSON. Arguments are checked with require before any request
     * is built, so bad input throws IllegalArgumentException without a network call. The methods share
     * no state and can be called in any order.
     */
    internal suspend fun groupApplications(review: Boolean, page: Int): GroupApplicationPage {
        // Page 0 is accepted and negative pages throw; review chooses the admin list, filtered to
        // pending applications.
        require(page >= 0)
        val path = if (review) {
            "/api/business/admin/group-applications?status=pending&page=$page"
        } else {
            "/api/business/group-applications?page=$page"
        }
        return NativeGroupApplicationData.page(applicationObject(call(path)))
    }

    internal suspend fun submitGroupApplication(body: JSONObject): NativeGroupApplication {
        return NativeGroupApplicationData.submitted(applicationObject(call("/api/business/group-applications", "POST", body)))
    }

    internal suspend fun reviewGroupApplication(
        id: Long,
        approve: Boolean,
        number: String,
        reason: String,
        groupCreationLimit: Int? = null,
    ): NativeGroupApplication {
        require(id > 0)
        val body = JSONObject()
            .put("reason", reason.trim())
        // Only an approval sends the group number and creation limit, so a reject body holds just
        // the trimmed reason. For example, approving with number " 123 " sends group_number "123",
        // while a blank number is left out.
        if (approve && number.isNotBlank()) body.put("group_number", number.trim())
        if (approve && groupCreationLimit != null) body.put("group_creation_limit", groupCreationLimit)
        val action = if (approve) "approve" else "reject"
        return NativeGroupApplicationData.application(
            applicationObject(call("/api/business/admin/group-applications/$id/$action", "POST", body)),
        )
    }

    suspend fun getStoreReception(conversationId: Long): StoreReceptionSnapshot {
        val data = call("/api/business/store-service/conversations/$conversationId/reception")
        // A reply that is not a JSON object throws IllegalArgumentException with this message
        // instead of reaching the parser.
        require(data is JSONObject) { "接待接口响应格式错误" }
        return StoreReceptionData.snapshot(data, conversationId)
    }

    suspend fun receiveStoreTicket(
        ticketId: Long,
        version: Long,
        operationId: String,
        templateKey: String?,
        text: String? = null,
    ): StoreReceiveResult {
        // Version 0 is accepted, ticketId must be positive, and operationId must be 16 to 64
        // characters inclusive.
        require(ticketId > 0 && version >= 0 && operationId.length in 16..64)
        val body = JSONObject()
            .put("version", version)
            .put("operationId", operationId)
        if (!templateKey.isNullOrBlank()) body.put("templateKey", templateKey)
        // Null text leaves the field out. Text that is given must be non-blank and at most 2000
        // characters, or the call throws.
        if (text != null) {
            require(text.isNotBlank() && text.length <= 2_000)
            body.put("text", text)
        }
        val data = call("/api/business/store-service/tickets/$ticketId/receive", "POST", body)
        require(data is JSONObject) { "接待接口响应格式错误" }
        return StoreReceptionData.receive(data, ticketId)
    }

    suspend fun getSocial(): JSONObject = obj(call("/api/business/social"))

    suspend fun searchSocial(query: String): JSONArray {
        // The query is URL-encoded as UTF-8, so "a b" becomes "a+b".
        val data = call("/api/business/social/search?q=${URLEncoder.encode(query, "UTF-8")}")
        // Either a bare array or an object holding a "users" array is accepted; any other reply
        // yields an empty array.
        return when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("users") ?: JSONArray()
            else -> JSONArray()
        }
    }

    suspend fun requestFriend(userId: Long): JSONObject = obj(call("/api/business/friends/requests", "POST", JSONObject().put("userId", userId)))

    suspend fun decideFriendRequest(friendshipId: Long, accept: Boolean) {
        call("/api/business/friends/requests/$friendshipId/${if (accept) "accept" else "reject"}", "POST")
    }

    /**
     * A null remark or category given to org.json's put drops that key from the PATCH body.
     */
    @Throws(JSONException::class)
    suspend fun updateFriendProfile(userId: Long, remark: String?, category: String?, muted: Boolean): JSONObject =
        obj(call("/api/business/friends/$userId/profile", "PATCH", JSONObject().put("remark", remark).put("category", category).put("muted", muted)))

    /*
     * Builds requests for an account and member API: each function picks a path under /api/business,
     * an HTTP method and, where needed, a JSON body, and passes them to call. Functions that return
     * data hand call's result to obj, while the others return Unit. Only the profile update and the
     * avatar upload forward an expected identity snapshot.
     */
    suspend fun broadcastToFriends(category: String, userIds: List<Long>, content: String): JSONObject {
        // userIds becomes a JSON array in list order, and an empty list still sends an empty
        // array.
        return obj(call("/api/business/friends/broadcast", "POST", JSONObject().put("category", category).put("userIds", JSONArray(userIds)).put("content", content)))
    }
    suspend fun getAccountProfile(): JSONObject = obj(call("/api/business/account/profile"))
    suspend fun getMemberProfile(userId: Long): JSONObject = obj(call("/api/business/users/$userId/profile"))
    /**
     * One path serves both states: following chooses POST and not following chooses DELETE.
     */
    suspend fun followMember(userId: Long, following: Boolean) { call("/api/business/users/$userId/follow", if (following) "POST" else "DELETE") }

    suspend fun blockMember(userId: Long, blocked: Boolean) {
        // Blocking posts the id in the body to the collection path, while unblocking puts the id
        // in the path.
        if (blocked) call("/api/business/blocks", "POST", JSONObject().put("userId", userId)) else call("/api/business/blocks/$userId", "DELETE")
    }

    suspend fun removeFriend(userId: Long) { call("/api/business/friends/$userId", "DELETE") }

    /**
     * expectedIdentity defaults to null, so callers that omit it pass null on to call.
     */
    suspend fun updateAccountProfile(body: JSONObject, expectedIdentity: AuthStore.Snapshot? = null): JSONObject =
        obj(call("/api/business/account/profile", "PATCH", body, expectedIdentity))

    suspend fun updateElvozoId(elvozoId: String, password: String): JSONObject =
        obj(call("/api/business/account/elvozo-id", "PATCH", JSONObject().put("elvozoId", elvozoId).put("password", password)))

    suspend fun changePhone(phone: String, code: String, password: String): JSONObject =
        obj(call("/api/business/account/phone/change", "POST", JSONObject().put("phone", phone).put("code", code).put("password", password)))

    suspend fun requestSmsCode(phone: String, purpose: String): JSONObject =
        obj(call("/api/business/auth/sms/request", "POST", JSONObject().put("phone", phone).put("purpose", purpose)))

    suspend fun uploadAvatarDataUrl(imageData: String, expectedIdentity: AuthStore.Snapshot? = null): JSONObject =
        obj(call("/api/business/account/avatar", "POST", JSONObject().put("imageData", imageData), expectedIdentity))

    suspend fun getAccountPreferences(): JSONObject = obj(call("/api/business/account/preferences"))

    suspend fun updateAccountPreferences(notifications: JSONObject): JSONObject =
        obj(call("/api/business/account/preferences", "PATCH", JSONObject().put("notifications", notifications)))

    /*
     * Wraps the chat backend's HTTP endpoints for opening a direct conversation, paging messages,
     * sending a message and uploading an attachment, and returns each parsed JSON response through
     * obj. Only text sends go through textSendClient, and every other request uses client. An
     * attachment upload runs in a fixed order: check the login identity, request an upload ticket,
     * send the cover and media parts concurrently to URLs from that ticket, check the identity again,
     * then post the completion with the message metadata. One identity snapshot is passed to every
     * request of a single upload.
     */
    // ---- Direct conversation ----

    suspend fun getDirectConversation(userId: Long): JSONObject {
        // The request is always a POST whose body carries only userId.
        val resp = call("/api/business/direct-conversations", method = "POST", body = JSONObject().put("userId", userId))
        return obj(resp)
    }

    // ---- Messages ----

    suspend fun getMessages(conversationId: Long, beforeId: Long?, limit: Int = 30): JSONObject {
        val path = buildString {
            append("/api/business/conversations/$conversationId/messages?limit=$limit")
            // A null, zero or negative beforeId leaves out the cursor, so the newest page is
            // fetched. For example, beforeId=120 and limit=30 give
            // ?limit=30&beforeId=120&before=120.
            if (beforeId != null && beforeId > 0) {
                append("&beforeId=$beforeId&before=$beforeId")
            }
        }
        return obj(call(path))
    }

    suspend fun sendMessage(
        conversationId: Long,
        content: String,
        type: String,
        replyTo: Long?,
        clientMsgId: String,
        expectedIdentity: AuthStore.Snapshot? = null
    ): JSONObject {
        val body = JSONObject()
            .put("content", content)
            .put("message_type", type)
            .put("client_msg_id", clientMsgId)
        if (replyTo != null) body.put("reply_to_message_id", replyTo)
        // elapsedRealtime is monotonic, so a wall-clock change cannot skew the logged duration.
        // The log line runs in also, so it is written only after obj returns without throwing.
        val startedAt = SystemClock.elapsedRealtime()
        // Only the exact type "text" uses textSendClient, and any other type uses client.
        val requestClient = if (type == "text") textSendClient else client
        return obj(
            callUsing(
                requestClient,
                "/api/business/conversations/$conversationId/messages",
                method = "POST",
                body = body,
                expectedIdentity = expectedIdentity
            )
        ).also {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            ChatLog.d("send:http type=$type elapsedMs=$elapsed")
        }
    }

    // ---- Uploads (3-step: ticket -> upload -> complete) ----

    suspend fun uploadAttachment(
        conversationId: Long,
        file: File,
        name: String,
        mime: String,
        durationSeconds: Int?,
        clientMsgId: String? = null,
        coverDataUrl: String? = null,
        width: Int? = null,
        height: Int? = null,
        expectedIdentity: AuthStore.Snapshot? = null,
        caption: String? = null,
        replyToMessageId: Long? = null
    ): JSONObject {
        // With no snapshot passed in, the identity current on entry is captured and used for every
        // later check and request.
        val identity = expectedIdentity ?: AuthStore.snapshot()
        fun requireSameIdentity(message: String) {
            if (!AuthStore.isCurrentIdentity(identity)) {
                throw ChatApiException("IDENTITY_CHANGED", 403, message)
            }
        }
        requireSameIdentity("登录身份已改变，请重新选择附件")
        // A missing, directory or empty file throws IllegalArgumentException before any request is
        // sent.
        require(file.isFile && file.length() > 0)
        // A null or blank data URL leaves coverBytes null, so coverSize is sent as 0 and no cover
        // part is uploaded.
        val coverBytes = coverDataUrl?.takeIf(String::isNotBlank)?.let(::decodeDataUrl)
        try {
            val ticket = obj(callUsing(
                client,
                "/api/business/conversations/$conversationId/upload-tickets",
                method = "POST",
                body = JSONObject()
                    .put("name", name)
                    .put("mime", mime)
                    .put("size", file.length())
                    .put("coverSize", coverBytes?.size ?: 0),
                expectedIdentity = identity
            ))
            // coroutineScope suspends until both parts finish. If one part fails, the other is
            // cancelled and the exception propagates, so the complete call is never made.
            coroutineScope {
                uploadAttachmentParts(coverBytes, this@ChatApi, ticket, file, mime, name, identity)
            }
            // The identity is checked again because the uploads may be long, and a login change
            // during them stops the flow before the message is created.
            requireSameIdentity("登录身份已改变，请重新发送附件")
            // Only non-null fields are added, and a blank caption is also left out.
            val completeBody = JSONObject()
            if (clientMsgId != null) completeBody.put("client_msg_id", clientMsgId)
            if (durationSeconds != null) completeBody.put("duration_seconds", durationSeconds)
            if (width != null) completeBody.put("width", width)
            if (height != null) completeBody.put("height", height)
            caption?.takeIf(String::isNotBlank)?.let { completeBody.put("caption", it) }
            if (replyToMessageId != null) completeBody.put("reply_to_message_id", replyToMessageId)
            val resp = callUsing(
                client,
                "/api/business/conversations/$conversationId/uploads/${ticket.getString("uploadId")}/complete",
                method = "POST",
                body = completeBody,
                expectedIdentity = identity
            )
            return obj(resp)
        } finally {
            // Zero the decoded cover bytes whether or not the upload succeeded.
            coverBytes?.fill(0)
        }
    }

    /**
     * Starts the optional cover upload and the media upload as sibling async tasks in the caller's
     * scope, so both run at once. The cover goes to coverCreateUrl as image/webp with
     * complete=false, and the file goes to createUrl with its own mime, its filename and
     * complete=true.
     */
    private suspend fun CoroutineScope.uploadAttachmentParts(
        coverBytes: ByteArray?,
        api: ChatApi,
        ticket: JSONObject,
        file: File,
        mime: String,
        name: String,
        identity: AuthStore.Snapshot
    ) {
        val posterUpload = coverBytes?.let { bytes ->
            async {
                api.uploadPart(
                    ticket.getString("coverCreateUrl"),
                    expectedIdentity = identity,
                    body = bytes.toRequestBody("image/webp".toMediaTypeOrNull()),
                    complete = false
                )
            }
        }
        val mediaUpload = async {
            api.uploadPart(
                ticket.getString("createUrl"),
                expectedIdentity = identity,
                body = file.asRequestBody(mime.toMediaTypeOrNull()),
                filename = name,
                complete = true
            )
        }
        // Both tasks are already running at this point, so awaiting the cover first only decides
        // which failure is rethrown first.
        posterUpload?.await()
        mediaUpload.await()
    }

    /*
     * Wraps chat backend endpoints as suspend functions and uploads attachments to object storage
     * using a server-issued ticket. Most methods build a path under /api/business, pass it with an
     * optional HTTP method and JSON body to call, and hand the result to obj. The upload checks the
     * login identity snapshot both before sending and after the response, so a switch of identity
     * during an upload raises IDENTITY_CHANGED. Uploads go through their own client with longer
     * timeouts.
     */
    /**
     * The ticket must contain a "url" string and a "fields" object; if either is missing,
     * getJSONObject or getString throws JSONException before any request is sent.
     */
    suspend fun uploadToOss(ticket: JSONObject, body: RequestBody, name: String, identity: AuthStore.Snapshot) {
        if (!AuthStore.isCurrentIdentity(identity)) {
            throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新选择附件")
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        ticket.getJSONObject("fields").let { fields ->
            for (key in fields.keys()) multipart.addFormDataPart(key, fields.getString(key))
        }
        // The file part is appended after every ticket field.
        multipart.addFormDataPart("file", name, body)
        val request = Request.Builder().url(ticket.getString("url"))
            .post(multipart.build()).build()
        // Runs the blocking execute on the IO dispatcher rather than on the caller's thread.
        val response = withContext(Dispatchers.IO) {
            CancellableCall.execute(videoUploadClient.newCall(request))
        }
        // use closes the response on both success and failure; its body is never read.
        response.use {
            if (!it.isSuccessful) {
                throw ChatApiException("OSS_UPLOAD_FAILED", it.code, "OSS上传失败（${it.code}）")
            }
        }
        // The identity may have changed while the upload was running.
        if (!AuthStore.isCurrentIdentity(identity)) {
            throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新发送附件")
        }
    }

    /**
     * For "data:image/jpeg;base64,AAAA" the comma is at index 22 and the prefix ends with
     * ";base64", so only the text after the comma is decoded; a missing comma (-1) or a leading
     * comma fails require.
     */
    private fun decodeDataUrl(value: String): ByteArray {
        val comma = value.indexOf(',')
        require(comma > 0 && value.substring(0, comma).endsWith(";base64")) { "视频封面数据无效" }
        return Base64.decode(value.substring(comma + 1), Base64.DEFAULT)
    }

    /**
     * For ids [3, 7] the query becomes ids=3,7; an empty list sends ids= with no value.
     */
    suspend fun messageCapabilities(conversationId: Long, ids: List<Long>): JSONObject =
        obj(call("/api/business/conversations/$conversationId/message-capabilities?ids=${ids.joinToString(",")}"))

    suspend fun recallMessage(messageId: Long, body: JSONObject): JSONObject =
        obj(call("/api/business/messages/$messageId/recall", "POST", body))

    suspend fun editMessage(messageId: Long, body: JSONObject): JSONObject =
        obj(call("/api/business/messages/$messageId", "PATCH", body))

    suspend fun syncMessages(after: Long, limit: Int = 200): JSONObject =
        obj(call("/api/business/messages/sync?after=$after&limit=$limit"))

    /**
     * The result of call is discarded.
     */
    suspend fun markRead(conversationId: Long, lastReadMessageId: Long) {
        call(
            "/api/business/conversations/$conversationId/read",
            "POST",
            JSONObject().put("last_read_message_id", lastReadMessageId),
        )
    }

    // 某条消息的已读成员。
    suspend fun getReaders(conversationId: Long, messageId: Long): JSONObject =
        obj(call("/api/business/conversations/$conversationId/messages/$messageId/readers"))

    /**
     * The target ids are sent as a JSON array.
     */
    suspend fun forward(messageId: Long, targetConversationIds: List<Long>): JSONObject =
        obj(call(
            "/api/business/messages/$messageId/forward",
            "POST",
            JSONObject().put("target_conversation_ids", JSONArray(targetConversationIds)),
        ))

    // 合并转发。
    suspend fun mergeForward(messageIds: List<Long>, targetConversationIds: List<Long>): JSONObject =
        obj(call(
            "/api/business/messages/merge-forward",
            "POST",
            JSONObject()
                .put("message_ids", JSONArray(messageIds))
                .put("target_conversation_ids", JSONArray(targetConversationIds)),
        ))

    /*
     * Builds request paths and JSON bodies for the business chat endpoints and hands each one to the
     * shared call helper, passing a method and body where needed. Most results then go through obj,
     * while getStores casts the result itself and removeFavorite ignores it. The methods don't depend
     * on each other and keep no state between calls.
     */
    /** Client for the business chat APIs. */
    /**
     * The query text is URL-encoded as UTF-8 so spaces or ampersands can't break the query string.
     * A null, zero or negative beforeId leaves that parameter out.
     */
    suspend fun searchMessages(conversationId: Long, q: String, beforeId: Long?, limit: Int): JSONObject {
        val path = StringBuilder(
            "/api/business/conversations/$conversationId/messages/search?q=" +
                URLEncoder.encode(q, "UTF-8") + "&limit=" + limit,
        )
        if (beforeId != null && beforeId > 0) {
            path.append("&beforeId=$beforeId")
        }
        return obj(call(path.toString()))
    }

    /**
     * Only non-null arguments go into the PATCH body, so a null leaves that setting out of the
     * request; with both null the body is an empty object.
     */
    suspend fun updateMySettings(conversationId: Long, pinned: Boolean?, notifyMode: String?): JSONObject {
        val body = JSONObject()
        pinned?.let { body.put("pinned", it) }
        notifyMode?.let { body.put("notify_mode", it) }
        return obj(call("/api/business/conversations/$conversationId/me", method = "PATCH", body = body))
    }

    suspend fun getMessage(messageId: Long): JSONObject = obj(call("/api/business/messages/$messageId"))

    /**
     * Members are read from the conversation detail response, and a missing or non-array "members"
     * field gives an empty array instead of null.
     */
    suspend fun getMembers(conversationId: Long): JSONArray =
        obj(call("/api/business/conversations/$conversationId")).optJSONArray("members") ?: JSONArray()

    suspend fun getConversationFiles(
        conversationId: Long,
        type: String = "all",
        beforeId: Long? = null,
        limit: Int = 50,
    ): JSONObject {
        // Any type other than "file" or "video" falls back to "all", and the limit is clamped, so
        // 0 becomes 1 and 200 becomes 50.
        val safeType = if (type == "file" || type == "video") type else "all"
        val safeLimit = limit.coerceIn(1, 50)
        return obj(
            call(
                "/api/business/conversations/$conversationId/files?type=$safeType&limit=$safeLimit" +
                    (if (beforeId != null && beforeId > 0) "&beforeId=$beforeId" else ""),
            ),
        )
    }

    /**
     * A safe cast replaces obj here, so a response that isn't a JSONObject, or has no "stores"
     * array, gives an empty array.
     */
    suspend fun getStores(): JSONArray =
        (call("/api/business/stores") as? JSONObject)?.optJSONArray("stores") ?: JSONArray()

    suspend fun getStoreConversation(storeId: Long): JSONObject =
        obj(call("/api/business/store-conversations", method = "POST", body = JSONObject().put("storeId", storeId)))

    suspend fun convertToStore(conversationId: Long, storeId: Long): JSONObject =
        obj(
            call(
                "/api/business/conversations/$conversationId/convert-to-store",
                method = "POST",
                body = JSONObject().put("storeId", storeId),
            ),
        )

    suspend fun bindStoreByInvite(inviteCode: String): JSONObject =
        obj(call("/api/business/store-bindings", method = "POST", body = JSONObject().put("inviteCode", inviteCode)))

    suspend fun addFavorite(messageId: Long): JSONObject =
        obj(call("/api/business/messages/$messageId/favorite", method = "POST"))

    /**
     * The response is discarded and the method returns Unit.
     */
    suspend fun removeFavorite(messageId: Long) {
        call("/api/business/messages/$messageId/favorite", method = "DELETE")
    }

    /*
     * Wraps the chat, AI and marketing-video server endpoints as suspend functions that mostly return
     * JSON objects. Most methods build a path and an optional JSON body, pass them to call, and hand
     * the result to obj. uploadAiAsset builds its own OkHttp request instead: it reads a bearer token
     * from AuthStore, sends the raw bytes, and runs on the IO dispatcher. Its failures surface as
     * ChatApiException, and both a 401 status and an UNAUTHORIZED server code map to code
     * UNAUTHORIZED.
     */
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

    /*
     * Builds request paths under /api/business/conversations/{id} and hands each to call, with an
     * optional HTTP method and JSON body. Methods that return data pass call's result through obj.
     * Most group settings share one PATCH on the conversation path, each sending only the field or two
     * it changes. Nickname, leave and mute-all use their own sub-paths. No state is kept between
     * calls, so the methods can run in any order.
     */
    // Conversation-level request methods: fetching highlights and details, and updating
    // group settings such as member visibility, title, nicknames, contact restriction,
    // anti-flood limits, mute-all, archiving and leaving.
    suspend fun getHighlights(conversationId: Long, beforeId: Long?, limit: Int): JSONObject {
        // The limit is always sent unchecked, so zero or negative values go through as-is. For
        // example, id 7 and limit 20 give /api/business/conversations/7/highlights?limit=20.
        val path = StringBuilder("/api/business/conversations/").append(conversationId).append("/highlights?limit=").append(limit)
        // beforeId is appended only when it is present and positive, so null, 0 and -5 all produce
        // the same path with no beforeId.
        if (beforeId != null && beforeId.toLong() > 0L) {
            path.append("&beforeId=").append(beforeId)
        }
        return obj(call(path.toString()))
    }

    suspend fun getConversationDetail(conversationId: Long): JSONObject {
        return obj(call("/api/business/conversations/" + conversationId))
    }

    suspend fun updateGroupMemberListVisibility(conversationId: Long, visibleToAll: Boolean): JSONObject {
        val body = JSONObject().put("member_list_visible_to_all", visibleToAll)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateGroupTitle(conversationId: Long, title: String?): JSONObject {
        // With org.json, putting a null value removes the key, so a null title sends an empty
        // body; updateMyNickname behaves the same way.
        val body = JSONObject().put("title", title)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateMyNickname(conversationId: Long, nickname: String?): JSONObject {
        val body = JSONObject().put("nickname", nickname)
        return obj(call("/api/business/conversations/" + conversationId + "/me", "PATCH", body))
    }

    suspend fun updateGroupMemberNicknameVisibility(conversationId: Long, visible: Boolean): JSONObject {
        val body = JSONObject().put("show_member_nicknames", visible)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateGroupContactRestriction(conversationId: Long, restricted: Boolean): JSONObject {
        val body = JSONObject().put("member_contact_restricted", restricted)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateGroupAntiFlood(conversationId: Long, windowSeconds: Int, maxMessages: Int): JSONObject {
        // Both anti-flood limits go in one PATCH, so they are always changed together.
        val body = JSONObject()
            .put("anti_flood_window_seconds", windowSeconds)
            .put("anti_flood_max_messages", maxMessages)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    /**
     * The result of call is discarded here and in leaveConversation, unlike the PATCH methods.
     */
    suspend fun archiveConversation(conversationId: Long) {
        call("/api/business/conversations/" + conversationId, "DELETE")
    }

    suspend fun leaveConversation(conversationId: Long) {
        call("/api/business/conversations/" + conversationId + "/leave", "POST")
    }

    suspend fun updateGroupMuteAll(conversationId: Long, muted: Boolean, until: String? = null): JSONObject {
        // A null until falls back to JSONObject.NULL, so the key is sent as an explicit JSON null
        // instead of being dropped.
        val body = JSONObject().put("muted", muted).put("until", until ?: JSONObject.NULL)
        return obj(call("/api/business/conversations/" + conversationId + "/mute-all", "POST", body))
    }

    /*
     * Sends conversation requests for member changes, announcements, batch recall and solitaires. Each
     * method builds a path under /api/business/conversations/{id} and, where needed, a JSON body, then
     * passes both to call. Methods that return a value turn call's result into a JSONObject with obj.
     * Some methods catch every Throwable and throw whatever rethrow returns, while the others let
     * call's exceptions pass through unchanged. Nothing is stored between requests, so the methods can
     * be called in any order.
     */
    // This file shows part of the ChatApi class: the requests that manage conversation members,
    // announcements and solitaires. The other parts of the class hold its remaining members.
    // Members used here but declared elsewhere in the class:
    // suspend fun call(path: String, method: String? = null, body: JSONObject? = null, snapshot: AuthStore.Snapshot? = null): Any?
    // fun obj(data: Any?): JSONObject
    // fun rethrow(thrown: Throwable): RuntimeException
    // ---- members: role / mute / remove / request ----

    /** PATCH `/api/business/conversations/{id}/members/{user_id}`：设置成员角色 / 禁言到期。
     *  [mutedUntilProvided] 区分“不改禁言”与“显式清除禁言”。 */
    suspend fun updateConversationMember(
        conversationId: Long,
        userId: Long,
        memberRole: String? = null,
        mutedUntil: String? = null,
        mutedUntilProvided: Boolean = false,
    ): JSONObject {
        // The try also covers building the body and running obj, so a failure in any of these
        // steps goes through rethrow.
        return try {
            val body = JSONObject()
            // A null role leaves the key out of the body entirely.
            if (memberRole != null) body.put("memberRole", memberRole)
            // With mutedUntilProvided=true and mutedUntil=null, the body holds an explicit JSON
            // null ({"mutedUntil":null}). With mutedUntilProvided=false the key is absent whatever
            // mutedUntil holds. If both fields are left out, an empty {} body is still sent.
            if (mutedUntilProvided) body.put("mutedUntil", mutedUntil ?: JSONObject.NULL)
            obj(
                call(
                    "/api/business/conversations/$conversationId/members/$userId",
                    method = "PATCH",
                    body = body,
                ),
            )
        } catch (thrown: Throwable) {
            // rethrow returns a RuntimeException, which is thrown here, so the catch branch never
            // yields a value.
            throw rethrow(thrown)
        }
    }

    /** DELETE `/api/business/conversations/{id}/members/{user_id}`：移除成员。 */
    suspend fun removeConversationMember(conversationId: Long, userId: Long) {
        // Nothing is caught here, and call's result is discarded.
        call("/api/business/conversations/$conversationId/members/$userId", method = "DELETE")
    }

    /** POST `/api/business/conversations/{id}/member-requests`：申请添加成员。 */
    suspend fun requestConversationMembers(conversationId: Long, userIds: List<Long>): JSONObject {
        return try {
            // JSONArray(userIds) turns a list such as [3, 7] into {"memberIds":[3,7]}, and an
            // empty list sends [].
            obj(
                call(
                    "/api/business/conversations/$conversationId/member-requests",
                    method = "POST",
                    body = JSONObject().put("memberIds", JSONArray(userIds)),
                ),
            )
        } catch (thrown: Throwable) {
            throw rethrow(thrown)
        }
    }

    // ---- 群公告 ----

    /** POST `/api/business/conversations/{id}/announcement/confirm`：确认当前公告。 */
    suspend fun confirmAnnouncement(conversationId: Long): JSONObject {
        // No body is sent, and errors are not routed through rethrow.
        return obj(
            call(
                "/api/business/conversations/$conversationId/announcement/confirm",
                method = "POST",
            ),
        )
    }

    /** PATCH `/api/business/conversations/{id}`：更新群公告（请求体放在 `announcement_payload` 中）。 */
    suspend fun updateAnnouncement(
        conversationId: Long,
        text: String?,
        imageUrl: String?,
        linkUrl: String?,
        confirmRequired: Boolean,
    ): JSONObject {
        return try {
            // In org.json, put with a null value does not store the key. So, unlike mutedUntil
            // above, a null text, imageUrl or linkUrl is omitted rather than sent as JSON null.
            val body = JSONObject()
                .put("text", text)
                .put("imageUrl", imageUrl)
                .put("linkUrl", linkUrl)
                .put("confirmRequired", confirmRequired)
            // The fields are nested one level down, for example
            // {"announcement_payload":{"text":"hi","confirmRequired":true}}.
            obj(
                call(
                    "/api/business/conversations/$conversationId",
                    method = "PATCH",
                    body = JSONObject().put("announcement_payload", body),
                ),
            )
        } catch (thrown: Throwable) {
            throw rethrow(thrown)
        }
    }

    /** GET `/api/business/conversations/{id}/announcement/confirmations`：查询公告确认情况。
     *  [version] 为空或不大于 0 时不带 `version` 参数。 */
    suspend fun getAnnouncementConfirmations(conversationId: Long, version: Int? = null): JSONObject {
        val path = buildString {
            append("/api/business/conversations/$conversationId/announcement/confirmations")
            // version=3 gives ".../confirmations?version=3", while null, 0 or a negative value
            // gives the bare path.
            if (version != null && version > 0) append("?version=$version")
        }
        // The method argument is left at its default null.
        return obj(call(path))
    }

    // ---- 批量撤回 ----

    /** POST `/api/business/conversations/{id}/messages/batch-recall`：批量撤回消息，请求体为 [commands]。 */
    suspend fun batchRecall(conversationId: Long, commands: JSONObject): JSONObject {
        // commands is sent exactly as the caller built it, so the caller decides the body's shape.
        return obj(
            call(
                "/api/business/conversations/$conversationId/messages/batch-recall",
                method = "POST",
                body = commands,
            ),
        )
    }

    // ---- solitaires ----

    /** POST `/api/business/conversations/{id}/solitaires`：创建接龙。 */
    suspend fun createSolitaire(
        conversationId: Long,
        title: String,
        contentFormat: String,
    ): JSONObject {
        // The body uses the snake_case key content_format, unlike the camelCase keys used
        // elsewhere here.
        return obj(
            call(
                "/api/business/conversations/$conversationId/solitaires",
                method = "POST",
                body = JSONObject().put("title", title).put("content_format", contentFormat),
            ),
        )
    }

    /** GET `/api/business/conversations/{id}/solitaires/{solitaire_id}`：获取接龙。 */
    suspend fun getSolitaire(conversationId: Long, solitaireId: Long): JSONObject {
        // This is a read with no body and no rethrow wrapping.
        return obj(call("/api/business/conversations/$conversationId/solitaires/$solitaireId"))
    }

    /** POST `/api/business/conversations/{id}/solitaires/{solitaire_id}/join`：参与接龙。 */
    suspend fun joinSolitaire(
        conversationId: Long,
        solitaireId: Long,
        content: String,
    ): JSONObject {
        return obj(
            call(
                "/api/business/conversations/$conversationId/solitaires/$solitaireId/join",
                method = "POST",
                body = JSONObject().put("content", content),
            ),
        )
    }

    /** POST `/api/business/conversations/{id}/solitaires/{solitaire_id}/items/{item_id}/remove`：移除接龙条目。 */
    suspend fun removeSolitaireItem(
        conversationId: Long,
        solitaireId: Long,
        itemId: Long,
    ) {
        // The POST carries no body, and its response is discarded.
        call("/api/business/conversations/$conversationId/solitaires/$solitaireId/items/$itemId/remove", method = "POST")
    }

    /*
     * Wraps the business conversation endpoints for solitaires, check-ins and chat exports as suspend
     * functions. Each builds a path from the conversation id and item id, passes it to call with an
     * optional method and JSON body, and hands the result to obj. The export methods share an exportId
     * path segment, but only the download goes through download and returns a raw Response.
     */
    suspend fun closeSolitaire(conversationId: Long, solitaireId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/solitaires/$solitaireId/close", method = "POST"))
    }

    suspend fun createCheckin(conversationId: Long, title: String?): JSONObject {
        // Under org.json, a null title removes the key, so the body is then an empty object.
        val body = JSONObject().put("title", title)
        return obj(call("/api/business/conversations/$conversationId/checkins", method = "POST", body = body))
    }

    suspend fun getCheckins(conversationId: Long, limit: Int = 20): JSONObject {
        // Keep the requested page size within 1..50
        val safeLimit = limit.coerceIn(1, 50)
        return obj(call("/api/business/conversations/$conversationId/checkins?limit=$safeLimit"))
    }

    suspend fun getCheckin(conversationId: Long, checkinId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/checkins/$checkinId"))
    }

    suspend fun checkIn(conversationId: Long, checkinId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/checkins/$checkinId/check-in", method = "POST"))
    }

    suspend fun closeCheckin(conversationId: Long, checkinId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/checkins/$checkinId/close", method = "POST"))
    }

    suspend fun createChatExport(conversationId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/export", method = "POST"))
    }

    suspend fun getChatExportStatus(conversationId: Long, exportId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/export/$exportId/status"))
    }

    /**
     * Declares checked exceptions so Java callers must handle them.
     */
    @Throws(ChatApiException::class, IOException::class, URISyntaxException::class)
    suspend fun downloadChatExport(conversationId: Long, exportId: Long): Response {
        return download("/api/business/conversations/$conversationId/export/$exportId/download")
    }

    private data class PhraseCacheEntry(
        val loadedAt: Long,
        val value: NativePhraseLibrary,
    )
}
