/*
 * Wraps one signed-in account's access to the professional-marketing server: JSON API calls,
 * direct uploads to presigned HTTPS targets, and media and poster downloads through account-scoped
 * file and bitmap caches. Every server request is built by request, which re-checks the identity,
 * limits paths to a few prefixes, and adds the bearer token. The identity snapshot and origin are
 * captured at construction, and current() compares them against live state before sending and
 * again after each response. Downloads stream into a partial file that is renamed into place only
 * when it is complete and under its size limit.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ServerConfig
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Bound to the identity snapshot and origin it was created with, so after a logout or server
 * switch every call fails on checkIdentity and a new instance is needed. The default client does
 * not follow redirects, so downloadUncached and downloadInspiration see 3xx responses and handle
 * them themselves.
 */
class NativeProfessionalMarketingClient(
    private val context: Context,
    val identity: AuthStore.Snapshot = AuthStore.snapshot(),
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(240, TimeUnit.SECONDS)
        .writeTimeout(240, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    private val origin = ServerConfig.origin(context)
    /**
     * Both caches are keyed by this scope of origin, user id and token, so one account's cached
     * media is not served to another.
     */
    private val accountScope = NativeMarketingCoverCachePolicy.accountScope(
        origin, identity.userId, identity.token
    )
    private val coverCache = NativeMarketingBitmapCache(context.applicationContext, accountScope)
    internal val mediaCache = NativeMarketingMediaCache(context.cacheDir, accountScope)
    /**
     * The bundled catalog asset is read and parsed once, on the first request, and then applied to
     * every request builder.
     */
    private val catalogIdentity by lazy {
        context.assets.open("native-marketing/inspiration-catalog.json").bufferedReader(Charsets.UTF_8).use {
            NativeMarketingCatalogProtocol.identity(JSONObject(it.readText()))
        }
    }
    /**
     * False once the stored login no longer matches the snapshot or the configured origin differs
     * from the one captured at construction.
     */
    fun current(): Boolean = AuthStore.isCurrentIdentity(identity) && ServerConfig.origin(context) == origin
    fun close() { coverCache.close() }
    fun enrollmentReturnUrl(): String = "$origin/marketing-reborn/real-profile-return.html?native=1"
    fun shareUrl(path: String): String {
        // Only these two exact paths are accepted; anything else, including "/index.html", throws.
        require(path in setOf("/", "/app-download.html")) { "分享地址不在授权范围" }
        return "$origin$path"
    }
    private fun checkIdentity() = check(current()) { "登录账号已变化，请重新进入专业营销" }

    private fun request(path: String, method: String, body: JSONObject?): Request {
        checkIdentity()
        // The bearer token is only ever sent to the studio API and media paths.
        val managed = NativeProfessionalMarketingMediaPolicy.isManagedPath(path)
        // A path outside the managed media paths and the four prefixes fails here before any
        // network call, so the token never goes to other paths on the origin.
        require(
            managed ||
                path.startsWith("/marketing-reborn/api/") ||
                path.startsWith("/api/local/marketing-studio/") ||
                path.startsWith("/marketing-reborn/uploads/") ||
                path.startsWith("/marketing-reborn/results/")
        )
        // Called only for the check it applies; its return value is discarded.
        if (!managed) NativeProfessionalMarketingData.mediaPath(path)
        val builder = NativeMarketingCatalogProtocol.apply(Request.Builder().url("$origin$path"), catalogIdentity)
            .header("Authorization", "Bearer ${identity.token.orEmpty()}")
        // GET and HEAD go without a body; any other method sends the given JSON, or "{}" when none
        // is given.
        val requestBody = if (method in listOf("GET", "HEAD")) null else
            (body ?: JSONObject()).toString().toRequestBody(JSON)
        return builder.method(method, requestBody).build()
    }

    suspend fun api(
        path: String,
        body: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
        absolute: Boolean = false,
    ): Any = withContext(Dispatchers.IO) {
        // Relative paths get the API prefix, so api("/x") requests /marketing-reborn/api/x as GET,
        // and api("/x", obj) as POST. With absolute set, the path is used as given but must still
        // pass request's prefix check.
        val url = if (absolute) path else "/marketing-reborn/api$path"
        http.newCall(request(url, method, body)).execute().use { response ->
            val text = response.body?.string().orEmpty(); checkIdentity()
            // Empty or malformed text becomes null rather than throwing, so an error status still
            // produces an HTTP exception that carries the status code.
            val value = try { JSONTokener(text).nextValue() } catch (ignored: Exception) { null }
            val json = value as? JSONObject
            if (!response.isSuccessful) throw NativeMarketingHttpException(
                response.code,
                json?.optString("code").orEmpty(),
                json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "请求失败（HTTP ${response.code}）",
                json?.optString("remedy").orEmpty(),
                json?.optString("profileId").orEmpty(),
                json?.optString("voiceId").orEmpty(),
                json,
            )
            // A successful reply must be a JSON object or array; a bare string or number, such as
            // an unquoted word, fails here.
            require(value is JSONObject || value is JSONArray) { "专业营销响应不是有效 JSON" }
            value
        }
    }

    /**
     * Narrows api to a JSON object; an array reply throws.
     */
    suspend fun objectApi(
        path: String,
        body: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
        absolute: Boolean = false,
    ): JSONObject = api(path, body, method, absolute) as? JSONObject
        ?: throw IllegalArgumentException("专业营销响应结构不完整")

    suspend fun retryMaterialAnalysis(materialId: String): JSONObject = withContext(Dispatchers.IO) {
        val id = NativeProfessionalMarketingData.id(materialId)
        http.newCall(request("/api/local/marketing-studio/materials/$id/analyze", "POST", JSONObject()))
            .execute().use { response ->
                val text = response.body?.string().orEmpty(); checkIdentity()
                // The as? cast applies to the whole try expression, so an array or scalar reply is
                // treated like unparseable text.
                val value = try { JSONTokener(text).nextValue() } catch (ignored: Exception) { null } as? JSONObject
                if (!response.isSuccessful) throw NativeMarketingHttpException(
                    response.code, value?.optString("code").orEmpty(),
                    value?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "素材重新理解请求失败（HTTP ${response.code}）",
                )
                value ?: throw IllegalArgumentException("素材理解响应结构不完整")
            }
    }

    suspend fun confirmMaterialFaceConsent(materialId: String): JSONObject = withContext(Dispatchers.IO) {
        val id = NativeProfessionalMarketingData.id(materialId)
        // The consent flag is sent as a PATCH on the material itself.
        val body = JSONObject().put("thirdPartyConsent", true)
        http.newCall(request("/api/local/marketing-studio/materials/$id", "PATCH", body))
            .execute().use { response ->
                val text = response.body?.string().orEmpty(); checkIdentity()
                val value = try { JSONTokener(text).nextValue() } catch (ignored: Exception) { null } as? JSONObject
                if (!response.isSuccessful) throw NativeMarketingHttpException(
                    response.code, value?.optString("code").orEmpty(),
                    value?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "肖像授权确认失败（HTTP ${response.code}）",
                )
                value ?: throw IllegalArgumentException("肖像授权响应结构不完整")
            }
    }

    suspend fun upload(file: File, mime: String, prepared: JSONObject) = withContext(Dispatchers.IO) {
        checkIdentity()
        val upload = prepared.getJSONObject("upload")
        val target = URI(upload.getString("url"))
        // The presigned target must be HTTPS with a non-blank host and no user-info part. It is
        // called directly with no Authorization header.
        require(target.scheme == "https" && target.host?.isNotBlank() == true && target.rawUserInfo == null) {
            "上传地址不是有效 HTTPS 地址"
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        val fields = upload.getJSONObject("fields")
        // The server-supplied form fields are added in the order they come from the JSON object,
        // and the file part is added after them.
        for (name in fields.keys()) body.addFormDataPart(name, fields.getString(name))
        body.addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
        http.newCall(Request.Builder().url(target.toString()).post(body.build()).build())
            .execute().use { response ->
                checkIdentity(); check(response.isSuccessful) { "素材直传未完成（HTTP ${response.code}），尚未登记为可用" }
            }
    }

    suspend fun download(path: String, file: File): File = withContext(Dispatchers.IO) {
        val mediaPath = NativeProfessionalMarketingData.mediaPath(path)
        // On a cache miss the lambda downloads mediaPath into the file the cache supplies. The
        // result is copied to the caller's file under the "media" kind with a 1 GiB cap.
        mediaCache.copyTo(mediaPath, file, "media", 1024L * 1024L * 1024L) {
            downloadUncached(mediaPath, it)
        }.also { checkIdentity() }
    }

    suspend fun audio(path: String): File = withContext(Dispatchers.IO) {
        val mediaPath = NativeProfessionalMarketingData.mediaPath(path)
        // Returns the cached file itself rather than a copy.
        mediaCache.get(mediaPath, "media", 1024L * 1024L * 1024L) {
            downloadUncached(mediaPath, it)
        }.also { checkIdentity() }
    }

    private fun downloadUncached(path: String, file: File): File {
        var response = http.newCall(request(path, "GET", null)).execute()
        try {
            // A single redirect is followed, and only to a plain HTTPS host without credentials.
            if (response.code in setOf(301, 302, 303, 307, 308)) {
                val location = response.header("Location") ?: error("媒体跳转地址缺失")
                val uri = URI(location); val host = uri.host
                require(uri.scheme == "https" && uri.rawUserInfo == null && host?.isNotBlank() == true) {
                    "媒体跳转地址无效"
                }
                response.close(); checkIdentity()
                // The redirect request is built directly, not through request, so it carries no
                // bearer token. The variable is reassigned so the finally block closes the second
                // response.
                http.newCall(Request.Builder().url(location).get().build()).execute().also { response = it }
            }
            if (!response.isSuccessful) throw NativeMarketingHttpException(
                response.code, "媒体读取失败（HTTP ${response.code}）"
            )
            return saveBody(response, file, 1024L * 1024L * 1024L, "媒体文件超过下载上限")
        } finally { response.close() }
    }

    suspend fun templatePoster(path: String): Bitmap {
        checkIdentity()
        // Only a lowercase slug of letters, digits and hyphens is accepted.
        // "/api/template-previews/spring-2/poster.jpg" matches; "Spring" or an extra path segment
        // does not.
        require(Regex("""^/api/template-previews/[a-z0-9-]+/poster\.jpg$""").matches(path)) {
            "模板预览地址无效"
        }
        return coverCache.get(path, "template-512x768", 512, 768, "模板预览") { file ->
            downloadUncached(NativeProfessionalMarketingData.mediaPath(path), file)
        }.also { checkIdentity() }
    }

    suspend fun inspirationPoster(path: String): Bitmap {
        checkIdentity()
        val mediaPath = NativeProfessionalMarketingMediaPolicy.inspirationPath(
            path, NativeMarketingInspirationMediaKind.POSTER
        )
        // The second argument names the cache variant, and the bitmap is decoded at 1080x1920. A
        // poster download is capped at 20 MiB.
        return coverCache.get(mediaPath, "inspiration-1080x1920-v2", 1080, 1920, "灵感模板封面") { file ->
            downloadInspiration(mediaPath, file, 20L * 1024 * 1024)
        }.also { checkIdentity() }
    }

    suspend fun assetThumbnail(path: String): Bitmap {
        checkIdentity()
        val mediaPath = NativeProfessionalMarketingData.mediaPath(path)
        return coverCache.get(mediaPath, "asset-320x320", 320, 320, "素材缩略图") { file ->
            downloadUncached(mediaPath, file)
        }.also { checkIdentity() }
    }

    /**
     * Checks only the bitmap cache without touching the network. An invalid path gives null
     * instead of throwing, so it can be called freely.
     */
    fun peekInspirationPoster(path: String): Bitmap? {
        val mediaPath = runCatching {
            NativeProfessionalMarketingMediaPolicy.inspirationPath(
                path, NativeMarketingInspirationMediaKind.POSTER
            )
        }.getOrNull() ?: return null
        return coverCache.peek(mediaPath, "inspiration-1080x1920-v2")
    }

    fun peekAssetThumbnail(path: String): Bitmap? {
        val mediaPath = runCatching { NativeProfessionalMarketingData.mediaPath(path) }.getOrNull()
            ?: return null
        return coverCache.peek(mediaPath, "asset-320x320")
    }

    suspend fun inspirationVideo(path: String): File = withContext(Dispatchers.IO) {
        val mediaPath = NativeProfessionalMarketingMediaPolicy.inspirationPath(
            path, NativeMarketingInspirationMediaKind.VIDEO
        )
        // The temp file is deleted if the copy or the identity check fails; on success it is
        // handed to the caller.
        val temp = File.createTempFile("inspiration-video-", ".mp4", context.cacheDir)
        try {
            mediaCache.copyTo(mediaPath, temp, "mp4", 256L * 1024 * 1024) {
                downloadInspiration(mediaPath, it, 256L * 1024 * 1024)
            }.also { checkIdentity() }
        } catch (error: Exception) {
            temp.delete(); throw error
        }
    }

    private fun downloadInspiration(path: String, file: File, maximum: Long): File = http.newCall(
        request(path, "GET", null)
    ).execute().use { response ->
        checkIdentity()
        // Inspiration media rejects any redirect outright instead of following one.
        require(response.code !in REDIRECT_CODES) { "灵感媒体不允许跳转" }
        if (!response.isSuccessful) throw NativeMarketingHttpException(
            response.code, "灵感媒体读取失败（HTTP ${response.code}）"
        )
        saveBody(response, file, maximum, "灵感媒体超过下载上限")
    }

    // Streams into a ".partial" sibling and moves it into place only once complete.
    private fun saveBody(
        response: Response,
        file: File,
        maximum: Long,
        overflowMessage: String,
    ): File {
        val body = response.body ?: error("媒体响应没有文件内容")
        // The partial file sits next to the target, so the rename stays within one directory.
        val temporary = File(file.parentFile, "${file.name}.partial")
        try {
            body.byteStream().use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        // With 64 KiB reads and a 20 MiB limit, the loop stops on the first read
                        // that pushes the running total past 20 MiB, before writing those bytes.
                        total += read; if (total > maximum) error(overflowMessage)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Checked before the rename, so a download finished under a changed account never
            // replaces the target file.
            checkIdentity()
            if (!temporary.renameTo(file)) error("媒体文件保存失败")
        } finally { temporary.delete() }
        return file
    }

    companion object {
        /**
         * Statuses that downloadInspiration refuses; downloadUncached checks its own copy of the
         * same set.
         */
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private const val POSTER_MAX_BYTES = 20L * 1024 * 1024
        private const val VIDEO_MAX_BYTES = 256L * 1024 * 1024
        private const val GENERAL_MEDIA_MAX_BYTES = 1024L * 1024 * 1024
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
