/*
 * Keeps a user's favorited AI chat messages on a remote account service, with list, save and
 * remove each going through one suspend HTTP helper that runs on the IO dispatcher. The origin,
 * bearer token and owner id are captured when the store is built. verifyOwner compares them with
 * the current AuthStore values before and after each request, so a result is dropped if the login
 * changed meanwhile. Saving turns a finished message into a schema-1 JSON snapshot, validates it,
 * derives a title and a SHA-256 fingerprint, and requires the server to echo that fingerprint
 * back. Listing re-validates every returned payload with the same rules.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.net.ServerConfig
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** AI收藏远端store记录，不保存本地副本。 */
internal class NativeAiFavoriteStore(
    context: Context,
    private val owner: Long = AuthStore.userId(),
) {
    private val origin = ServerConfig.origin(context)
    /**
     * The token is read only once here; if it is empty, verifyOwner fails, so no request is built
     * with a blank bearer.
     */
    private val token = AuthStore.token().orEmpty()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Throws IllegalStateException when owner is not positive, the token is blank, or either
     * differs from what AuthStore holds now; after an account switch, an already-built store
     * refuses every call.
     */
    private fun verifyOwner() {
        check(owner > 0L && owner == AuthStore.userId() && token.isNotBlank() && token == AuthStore.token()) {
            "登录账号已更换，请重新进入收藏"
        }
    }

    private suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // GET and DELETE send no body, and any other method needs a non-null body.
            verifyOwner(); val request = Request.Builder().url(origin + path)
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "ElvoZoAndroidApp/1.14.71")
                .method(method, if (method == "GET" || method == "DELETE") null
                    else body!!.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(request).execute().use {
                // The body is parsed even on HTTP failure so the server's error object can be
                // reported; a body that is not JSON becomes a format error instead.
                val result = try {
                    JSONObject(it.body?.string().orEmpty())
                } catch (exception: Exception) {
                    throw IllegalStateException("收藏服务响应格式错误", exception)
                }
                // The HTTP status and the payload's ok flag must both pass, so a 200 with ok false
                // still throws; a 401 always uses the fixed re-login text and ignores the server
                // message.
                if (!it.isSuccessful || !result.optBoolean("ok")) {
                    val error = result.optJSONObject("error")
                    throw ChatApiException(
                        error?.optString("code").orEmpty(), it.code,
                        when (it.code) {
                            401 -> "登录已失效，请重新登录"
                            else -> error?.optString("message")?.takeIf(String::isNotBlank)
                                ?: "收藏服务请求失败"
                        },
                    )
                }
                // The owner is checked again after the response so data fetched for a previous
                // account is never returned.
                verifyOwner(); result.getJSONObject("data")
            }
        }

    suspend fun list(): List<JSONObject> {
        verifyOwner(); val data = call("/api/business/account/favorites?type=ai_message")
        verifyOwner(); val array = data.getJSONArray("favorites")
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val favorite = array.getJSONObject(index)
                // One entry with the wrong type or a non-positive id fails the whole list rather
                // than being skipped.
                check(favorite.getString("favoriteType") == "ai_message" && favorite.getLong("id") > 0L) {
                    "AI收藏数据无效"
                }
                validate(favorite.getJSONObject("payload")); add(favorite)
            }
        }
    }

    suspend fun save(message: NativeAiSession.Message): JSONObject {
        verifyOwner()
        // Content equal to "…" is treated as a reply that is still in progress.
        check(
            !message.error && !message.streaming && !message.pending &&
                message.content != "…",
        ) { "这条消息尚未完成，暂不能收藏" }
        val payload = snapshot(message); validate(payload)
        // The title is the first non-blank caption line with leading #, >, * and whitespace
        // stripped, cut to 80 characters; for example "## Plan\nstep" gives "Plan", and an image
        // with no text gets the fallback.
        val title = caption(message).lineSequence().firstOrNull(String::isNotBlank).orEmpty()
            .replace(Regex("^[#>*\\s]+"), "").take(80).ifBlank { "素材" }
        val body = JSONObject().put("favoriteType", "ai_message").put("title", title)
            .put("groupName", "AI聊天").put("fingerprint", fingerprint(message)).put("payload", payload)
        val favorite = call("/api/business/account/favorites", "POST", body)
        verifyOwner()
        check(
            favorite.getLong("id") > 0L &&
                favorite.getString("fingerprint") == body.getString("fingerprint"),
        ) { "收藏保存未得到确认" }
        return favorite
    }

    suspend fun remove(id: Long) {
        verifyOwner(); require(id > 0L)
        val result = call("/api/business/account/favorites/$id", "DELETE")
        verifyOwner(); check(result.getBoolean("ok")) { "取消收藏未得到确认" }
    }

    companion object {
        private val fingerprints = mutableMapOf<String, String>()

        /**
         * For media messages the content carries a tag plus a space, which is removed; content
         * that is only the bare tag yields an empty caption. For example, audio mode with "[音频]
         * hi" gives "hi".
         */
        fun caption(message: NativeAiSession.Message): String =
            if (message.imageData.isBlank() && message.assetId.isBlank() &&
                message.inputMode !in setOf("image", "video", "audio")
            ) {
                message.content
            } else {
                (when (message.inputMode) {
                    "video" -> "[视频]"; "audio" -> "[音频]"; else -> "[图片]"
                }).let { prefix -> message.content.removePrefix("$prefix ").takeUnless { it == prefix }.orEmpty() }
            }

        fun snapshot(message: NativeAiSession.Message): JSONObject =
            JSONObject().put("schema", 1).put("role", message.role).put("content", caption(message))
                .put("requestId", message.requestId).put("interrupted", message.interrupted)
                .put("imageData", message.imageData)

        fun fingerprint(message: NativeAiSession.Message): String {
            // With a requestId, the key leaves out the content, so repeated saves of the same
            // reply share one fingerprint; without one, the whole snapshot is hashed.
            val key = (
                if (message.requestId.isNotBlank()) JSONObject().put("role", message.role)
                    .put("requestId", message.requestId) else snapshot(message)
                ).toString()
            // The cache is guarded by the map's own lock and holds at most 256 keys; beyond that,
            // the earliest inserted key is dropped.
            synchronized(fingerprints) { fingerprints[key] }?.let { return it }
            val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            return "ai_message:" + digest.joinToString("") { "%02x".format(it) }.also { value ->
                synchronized(fingerprints) {
                    fingerprints[key] = value
                    if (fingerprints.size > 256) fingerprints.remove(fingerprints.keys.first())
                }
            }
        }

        fun validate(snapshot: JSONObject) {
            check(
                snapshot.getInt("schema") == 1 && snapshot.getString("role") in listOf("user", "assistant"),
            ) { "AI收藏内容格式无效" }
            check(
                snapshot.getString("content").isNotBlank() ||
                    snapshot.optString("imageData").isNotBlank(),
            ) { "AI收藏内容为空" }
            // The value returned by NativeAiImageStorage.bytes is discarded, so only whether that
            // call returns or throws affects validate.
            snapshot.optString("imageData").takeIf(String::isNotBlank)
                ?.let(NativeAiImageStorage::bytes)
        }
    }
}
