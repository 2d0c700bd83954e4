/*
 * Runs backend admin requests for one signed-in snapshot, and rejects them once that account stops
 * being the current, permitted one. Each call first runs verify, which checks the identity,
 * fetches the profile and applies NativeAdminAccess. It then sends the request, checks the
 * identity again and unwraps the ok/data envelope. obj and rows then narrow the result to an
 * object or a list of objects.
 */
package com.elvozo.app.nativeapp.admin

import android.content.Context
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.nativeapp.NativeApiClient
import com.elvozo.app.nativeapp.NativeApiException
import com.elvozo.app.nativeapp.NativeErrorKind
import com.elvozo.app.nativeapp.NativeErrorState
import java.io.File
import java.io.IOException
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal class NativeAdminApi(internal val context: Context, val owner: AuthStore.Snapshot) {
    internal val client = NativeApiClient(context, owner = owner)
    /** Sends media bytes to the storage URLs a ticket names; they carry no app credentials. */
    private val media = OkHttpClient()
    /**
     * True only if the snapshot has a non-blank token and AuthStore still reports it as the active
     * identity.
     */
    fun current() = !owner.token.isNullOrBlank() && AuthStore.isCurrentIdentity(owner)
    fun requireCurrent() = check(current()) { "登录账号已变化，请重新进入平台后台" }

    suspend fun verify(): JSONObject {
        requireCurrent()
        val response = client.request("/api/business/me")
        val body = unwrap(response.json) as? JSONObject ?: error("身份响应格式错误")
        // Checked again after the suspending request, because the account may have changed while
        // it was waiting.
        requireCurrent()
        // The profile may sit under "user" or be the body itself when it carries an id.
        val user = body.optJSONObject("user") ?: if (body.has("id")) body else error("无法确认当前账号身份")
        if (!NativeAdminAccess.allowed(user, owner.userId)) throw AdminAccessDenied("仅有效的真实最高管理员可以进入平台后台")
        return user
    }

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): Any {
        verify()
        val response = client.request(path, method, body)
        requireCurrent()
        return unwrap(response.json)
    }

    /** Posts a multipart form of text fields and files to an admin path and unwraps the reply. */
    suspend fun formWithFiles(path: String, fields: Map<String, String>, files: Map<String, File>): Any {
        verify()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (name, value) -> addFormDataPart(name, value) }
            files.forEach { (name, file) ->
                val mime = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                addFormDataPart(name, file.name, file.asRequestBody(mime.toMediaType()))
            }
        }.build()
        val text = String(client.requestBinary(path, "POST", body).bytes, Charsets.UTF_8)
        requireCurrent()
        return unwrap(if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text))
    }

    /** Uploads a video template with its cover; the template's fields travel as form fields. */
    suspend fun uploadTemplate(file: AdminFile, cover: File, fields: JSONObject, progress: (String) -> Unit): Any {
        progress("正在上传 ${file.name}")
        val values = fields.keys().asSequence().associateWith { fields.str(it) }
        return formWithFiles("/api/business/admin/video-bg-templates", values, mapOf("video" to file.file, "video_cover" to cover))
    }

    /** Sends one storage request; the pair is the HTTP status and the ETag the storage answered. */
    suspend fun sendMedia(request: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        requireCurrent()
        val response = try { media.newCall(request).execute() } catch (e: IOException) {
            throw NativeApiException(NativeErrorState(NativeErrorKind.NETWORK, "NETWORK", e.message ?: "网络请求失败"), e)
        }
        response.use { http ->
            if (!http.isSuccessful) throw NativeApiException(
                NativeErrorState(NativeErrorKind.UNKNOWN, "HTTP_${http.code}", "媒体上传失败（${http.code}）", http.code),
            )
            http.code to http.header("ETag").orEmpty().trim('"')
        }
    }

    suspend fun obj(path: String, method: String = "GET", body: JSONObject? = null) = call(path, method, body) as? JSONObject ?: error("后台响应格式错误")
    suspend fun rows(path: String, key: String? = null): List<JSONObject> {
        val value = call(path)
        // A null key means the response is itself the array, otherwise the array is read from that
        // field of an object.
        val array = when (key) {
            null -> value as? JSONArray
            else -> (value as? JSONObject)?.optJSONArray(key)
        }
        return NativeAdminAccess.objects(array ?: error("后台列表缺少数据"))
    }

    companion object {
        fun unwrap(value: Any?): Any {
            value ?: error("服务器没有返回数据")
            // Only objects with an "ok" field count as envelopes, so other values pass through
            // unchanged.
            if (value is JSONObject && value.has("ok")) {
                // A failure message uses "message", then "error", then a generic text.
                if (!value.optBoolean("ok")) error(value.str("message").ifBlank { value.str("error").ifBlank { "后台操作未完成" } })
                // For example, {"ok":true,"data":null} yields an empty JSONObject, never null.
                return value.opt("data")?.takeUnless { it == JSONObject.NULL } ?: JSONObject()
            }
            return value
        }
    }
}
