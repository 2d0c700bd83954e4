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
import com.elvozo.app.chat.ui.NativeLocalQrImage
import com.elvozo.app.chat.ui.NativeLocalQrInspection
import com.elvozo.app.chat.ui.NativeLocalQrResolution
import com.elvozo.app.chat.ui.NativePrivateImageData
import com.elvozo.app.chat.ui.NativeQrChoice
import com.elvozo.app.chat.ui.NativeStandaloneQrData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ChatApi(private val ctx: Context, val identityId: Long = 0L) {
    /**
     * The callback receives the token of the identity that got the 401. A true result sets
     * authNotified, so later 401s on this instance do not call it again.
     */
    @Volatile var onUnauthorized: ((String) -> Boolean)? = null
    @Volatile private var authNotified: Boolean = false
    private val operatorId = AuthStore.userId()
    private val phraseCache = ConcurrentHashMap<String, PhraseCacheEntry>()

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

    suspend fun inspectStandaloneQr(image: NativeLocalQrImage): NativeLocalQrInspection =
        NativeStandaloneQrData.inspection(
            qrMultipart("/api/business/qr/inspect", image, emptyMap()),
            image.source,
        )

    suspend fun resolveStandaloneQr(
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
        return withContext(Dispatchers.IO) { qrMultipartRequest(path, fields, snapshot, image, this@ChatApi) }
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

}
