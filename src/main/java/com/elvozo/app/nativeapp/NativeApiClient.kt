/*
 * Sends calls to the app's own /api/ endpoints over OkHttp and adds the bearer token and, on
 * social paths, the identity header; group-buy participation POSTs also get a persisted
 * Idempotency-Key. Every entry point first checks the path and, when an operating identity is set,
 * that the signed-in user is still the one captured at construction. It then reads the token
 * through requestToken, which throws if the pinned auth snapshot or operating selection has
 * changed. request, requestBinary and uploadMultipart map HTTP statuses to NativeApiException
 * kinds, and a 401 records a revocation notice and calls onUnauthorized. File downloads stream
 * into a ".part" file with a 150 MiB cap before moving it into place.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.OperatingIdentity
import com.elvozo.app.chat.net.ServerConfig
import com.elvozo.app.chat.net.SessionRevocationNotice
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * One request scope: the account id read at construction and the optional auth snapshot fix which
 * login every call must belong to, while operatingIdentityId can be changed between calls.
 */
class NativeApiClient(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build(),
    /** Identity sent on social paths; 0 means none. */
    var operatingIdentityId: Long = 0L,
    /** Account credentials captured when this request scope was created. */
    private val owner: AuthStore.Snapshot? = null,
) {
    /**
     * Read once at construction and compared with AuthStore.userId() on each call when an identity
     * is set; it is also mixed into the participation cache key, so two accounts posting the same
     * body get different keys.
     */
    private val operatorId = AuthStore.userId()

    /** Operating selection that every request under this client must still match. */
    internal var expectedOperatingSelection: Long? = null

    /**
     * Locks on AuthStore so the selection check, the identity check and the token read are done as
     * one step against other code that also locks AuthStore; a failed check throws
     * IllegalStateException before any header is built.
     */
    private val requestToken: String?
        get() = synchronized(AuthStore) {
            // When a selection was pinned, the remembered selection must still equal it, or the
            // call stops here.
            expectedOperatingSelection?.let { expected ->
                check(OperatingIdentity.rememberedSelection(context) == expected) {
                    "运营身份已变化，请重新进入推荐中心"
                }
            }
            // With a snapshot, its own token is returned, and only after confirming it is still
            // the current identity, so a request never carries a token from a later login.
            owner?.let { expected ->
                check(AuthStore.isCurrentIdentity(expected)) { "登录状态已变化，请重新进入" }
                return@synchronized expected.token
            }
            // Without a snapshot the store's current token is used; a null result means no
            // Authorization header is sent.
            AuthStore.token()
        }
    /**
     * Volatile because it is assigned on one thread and invoked on IO dispatcher threads when a
     * 401 arrives, before the exception is thrown.
     */
    @Volatile
    var onUnauthorized: (() -> Unit)? = null

    /** Paths: relative, /api/ prefixed only. */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): NativeHttpResponse = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException rather than NativeApiException, so callers that
        // catch only NativeApiException see it propagate.
        require(path.startsWith("/api/")) { "native API path must be relative and start with /api/: $path" }
        // Example: a client built while user 7 is signed in, with operatingIdentityId 3, fails
        // here once user 9 signs in; with operatingIdentityId 0 the check is skipped.
        require(operatingIdentityId == 0L || operatorId == AuthStore.userId()) { "登录账号已更换，请重新进入身份" }
        // Caller-supplied Authorization or identity headers are refused, matched
        // case-insensitively, so they can never replace the ones this method adds.
        require(
            headers.keys.none {
                it.equals("Authorization", true) ||
                    it.equals("X-Elvozo-Identity", true)
            },
        ) { "认证请求头由原生网络层管理" }
        // The rewritten path is used for the URL and the idempotency logic, but the social-path
        // test below still uses the caller's path.
        val effectivePath = scopeLotteryPath(path)
        // The participation key is derived from the exact body text, so a retry reuses the stored operation id.
        val json = body?.toString()
        // Non-null only for a participation POST whose caller did not send its own
        // Idempotency-Key.
        val participationCacheKey = participationCacheKey(effectivePath, method, headers, operatorId, json)
        // headersFor runs the lambda under the same three conditions that make the cache key
        // non-null, so checkNotNull holds whenever the lambda is called.
        val effectiveHeaders = headersFor(effectivePath, method, headers) {
            checkNotNull(participationCacheKey) { "missing participation cache key" }
            operationIdFor(participationCacheKey)
        }
        val mediaType = "application/json; charset=utf-8".toMediaType()
        // Methods other than GET, HEAD and DELETE get an empty JSON body when none is given,
        // because OkHttp refuses a POST, PUT or PATCH without a body.
        val requestBody = when {
            json != null -> json.toRequestBody(mediaType)
            method != "GET" && method != "HEAD" && method != "DELETE" -> "".toRequestBody(mediaType)
            else -> null
        }
        val requestBuilder = Request.Builder()
            .url(ServerConfig.origin(context) + effectivePath)
            .method(method, requestBody)
        effectiveHeaders.forEach { (name, value) -> requestBuilder.header(name, value) }
        if (operatingIdentityId > 0L && OperatingIdentity.socialPath(path)) {
            requestBuilder.header("X-Elvozo-Identity", operatingIdentityId.toString())
        }
        // A blank token counts as none.
        val token = requestToken?.takeIf(String::isNotBlank)
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val httpRequest = requestBuilder.build()
        val response = try {
            // Only the source-preview call gets a 75-second read timeout; newBuilder shares the
            // connection pool and dispatcher with the base client.
            val callClient = if (path == "/api/custom-lotteries/source-preview") {
                client.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
            } else {
                client
            }
            callClient.newCall(httpRequest).execute()
        } catch (e: IOException) {
            throw NativeApiException(
                NativeErrorState(
                    NativeErrorKind.NETWORK,
                    "NETWORK",
                    e.message ?: "网络请求失败",
                ),
                e,
            )
        }
        // use closes the response on every path, including the throws below.
        response.use { http ->
            val raw = http.body?.string().orEmpty()
            // A blank body gives null; a non-blank body that is not a JSON object or array becomes
            // DECODE/INVALID_JSON whatever the status, so a 500 with an HTML body is reported as
            // DECODE, not SERVER.
            val parsed = if (raw.isBlank()) null else try {
                parseJson(raw)
            } catch (e: Exception) {
                throw NativeApiException(
                    NativeErrorState(
                        NativeErrorKind.DECODE,
                        "INVALID_JSON",
                        "服务器响应不是有效 JSON",
                        http.code,
                    ),
                    e,
                )
            }
            // 401 is handled before any other status so the session notice is always recorded and
            // the callback fired.
            if (http.code == 401) {
                val notice = SessionRevocationNotice.from(parsed as? JSONObject)
                SessionRevocationNotice.remember(notice)
                onUnauthorized?.invoke()
                throw NativeApiException(
                    NativeErrorState(
                        NativeErrorKind.UNAUTHORIZED,
                        "UNAUTHORIZED",
                        notice ?: "登录已失效",
                        http.code,
                    ),
                )
            }
            // Example: 503 gives kind SERVER and code "HTTP_503", with the message taken from the
            // body.
            if (http.code >= 500) {
                throw NativeApiException(
                    NativeErrorState(
                        NativeErrorKind.SERVER,
                        "HTTP_${http.code}",
                        messageOf(parsed, raw),
                        http.code,
                    ),
                )
            }
            // Example: 422 with {"error":{"code":"X"}} gives VALIDATION and code X; 404 with an
            // empty body gives UNKNOWN, code "HTTP_404" and an empty message.
            if (http.code in 400..499) {
                val kind = if (http.code == 400 || http.code == 422) {
                    NativeErrorKind.VALIDATION
                } else {
                    NativeErrorKind.UNKNOWN
                }
                throw NativeApiException(
                    NativeErrorState(
                        kind,
                        codeOf(parsed, "HTTP_${http.code}"),
                        messageOf(parsed, raw),
                        http.code,
                    ),
                )
            }
            // The stored operation id is cleared only after a non-error response, so a network
            // failure, error status or bad JSON keeps it and a retry with the same body resends
            // the same key.
            participationCacheKey?.let(::completeOperation)
            NativeHttpResponse(http.code, raw, parsed)
        }
    }

    /** Reads a binary response as bytes. */
    suspend fun requestBytes(path: String, method: String = "GET"): ByteArray {
        // Errors follow requestBinary; no etag is passed here.
        return requestBinary(path, method, null).bytes
    }

    /**
     * Reads a binary response; sends If-None-Match when an etag is given.
     * A 401 follows the same session rules as request().
     */
    internal suspend fun requestBinary(
        path: String,
        method: String = "GET",
        body: RequestBody? = null,
        etag: String? = null,
    ): NativeBinaryResponse = withContext(Dispatchers.IO) {
        // No header map is taken here, so only the path and account checks are needed.
        require(path.startsWith("/api/")) { "native API path must be relative and start with /api/: $path" }
        require(operatingIdentityId == 0L || operatorId == AuthStore.userId()) { "登录账号已更换，请重新进入身份" }
        val requestBuilder = Request.Builder()
            .url(ServerConfig.origin(context) + path)
            .method(method, body)
        // A 304 reply passes through as a normal result with empty bytes, since only statuses of
        // 400 and above are rejected.
        if (etag != null) requestBuilder.header("If-None-Match", etag)
        if (operatingIdentityId > 0L && OperatingIdentity.socialPath(path)) {
            requestBuilder.header("X-Elvozo-Identity", operatingIdentityId.toString())
        }
        val token = requestToken?.takeIf(String::isNotBlank)
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val httpRequest = requestBuilder.build()
        val response = try {
            client.newCall(httpRequest).execute()
        } catch (e: IOException) {
            throw NativeApiException(
                NativeErrorState(NativeErrorKind.NETWORK, "NETWORK", e.message ?: "网络请求失败"),
                e,
            )
        }
        response.use { http ->
            val bytes = http.body?.bytes() ?: ByteArray(0)
            if (http.code == 401) {
                // The 401 body is decoded best-effort; if parsing fails the notice is null and the
                // default message is used.
                val json = runCatching { parseJson(String(bytes, Charsets.UTF_8)) as? JSONObject }.getOrNull()
                val notice = SessionRevocationNotice.from(json)
                SessionRevocationNotice.remember(notice)
                onUnauthorized?.invoke()
                throw NativeApiException(
                    NativeErrorState(NativeErrorKind.UNAUTHORIZED, "UNAUTHORIZED", notice ?: "登录已失效", http.code),
                )
            }
            // Unlike request, a body that is not JSON does not raise DECODE; the message falls
            // back to the raw text.
            if (http.code >= 400) {
                val text = String(bytes, Charsets.UTF_8)
                val parsed = runCatching { parseJson(text) }.getOrNull()
                val kind = if (http.code == 400 || http.code == 422) NativeErrorKind.VALIDATION
                else if (http.code >= 500) NativeErrorKind.SERVER else NativeErrorKind.UNKNOWN
                throw NativeApiException(
                    NativeErrorState(kind, codeOf(parsed, "HTTP_${http.code}"), messageOf(parsed, text), http.code),
                )
            }
            // The returned ETag can be passed back as etag on the next call.
            NativeBinaryResponse(http.code, bytes, http.header("ETag"))
        }
    }

    /**
     * Uploads raw file bytes as the POST body and returns the server `data` object,
     * or the whole response when it has none.
     */
    suspend fun uploadFile(
        path: String,
        file: File,
        mime: String,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // transferRequest performs the path, account and header checks and applies 120-second
        // timeouts; the file is sent as the raw body, not as multipart.
        transferRequest(path, "POST", file.asRequestBody(mime.toMediaType()), headers).use { response ->
            val text = response.body?.string().orEmpty()
            // JSONObject throws JSONException on an empty or non-object body, and this happens
            // before the status check, even for error statuses.
            val json = JSONObject(text)
            // A non-2xx status or "ok": false fails, while a missing ok counts as true; failures
            // are plain IOException, and a 401 here does not call onUnauthorized.
            if (!response.isSuccessful || !json.optBoolean("ok", true)) {
                throw IOException(messageOf(json, "素材上传失败"))
            }
            json.optJSONObject("data") ?: json
        }
    }

    /** 上传多部分表单文件并返回服务器响应的 JSON。 */
    suspend fun uploadMultipart(
        path: String,
        file: File,
        mime: String,
        field: String = "file",
    ): JSONObject = withContext(Dispatchers.IO) {
        // Same path and account checks as request; there is no caller header map to screen.
        require(path.startsWith("/api/")) { "native API path must be relative and start with /api/: $path" }
        require(operatingIdentityId == 0L || operatorId == AuthStore.userId()) { "登录账号已更换，请重新进入身份" }
        // A single form part named by field, with the file's own name as the filename.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                field,
                file.name,
                file.asRequestBody(mime.toMediaType()),
            )
            .build()
        // Uses the base client's 20-second write timeout, not the 120 seconds that transferRequest
        // applies.
        val request = Request.Builder().url(ServerConfig.origin(context) + path).post(body)
        requestToken?.takeIf(String::isNotBlank)?.let {
            request.header("Authorization", "Bearer $it")
        }
        if (operatingIdentityId > 0L && OperatingIdentity.socialPath(path)) {
            request.header("X-Elvozo-Identity", operatingIdentityId.toString())
        }
        val httpRequest = request.build()
        val response = try {
            client.newCall(httpRequest).execute()
        } catch (e: IOException) {
            throw NativeApiException(
                NativeErrorState(
                    NativeErrorKind.NETWORK,
                    "NETWORK",
                    e.message ?: "网络请求失败",
                ),
                e,
            )
        }
        response.use { http ->
            val raw = http.body?.string().orEmpty()
            // Parse failures are ignored here, and the raw text is used for error messages.
            val parsed = runCatching { parseJson(raw) }.getOrNull()

            if (http.code == 401) {
                val notice = SessionRevocationNotice.from(parsed as? JSONObject)
                SessionRevocationNotice.remember(notice)
                onUnauthorized?.invoke()
                throw NativeApiException(
                    NativeErrorState(
                        NativeErrorKind.UNAUTHORIZED,
                        "UNAUTHORIZED",
                        notice ?: "登录已失效",
                        http.code,
                    ),
                )
            }

            // Here 5xx statuses are classed as UNKNOWN, not SERVER.
            if (http.code >= 400) {
                val kind = if (http.code == 400 || http.code == 422) NativeErrorKind.VALIDATION else NativeErrorKind.UNKNOWN
                throw NativeApiException(
                    NativeErrorState(
                        kind, codeOf(parsed, "HTTP_${http.code}"), messageOf(parsed, raw), http.code,
                    ),
                )
            }
            (parsed as? JSONObject) ?: JSONObject().put("ok", true)
        }
    }

    /** Streams a server file to destination via <name>.part with a 150 MiB guard. */
    suspend fun downloadToFile(
        path: String,
        destination: File,
        method: String = "GET",
        body: JSONObject? = null,
    ): File = withContext(Dispatchers.IO) {
        // The body rules match request, but there is no lottery scoping and no idempotency key.
        val json = body?.toString()
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = when {
            json != null -> json.toRequestBody(mediaType)
            method != "GET" && method != "HEAD" && method != "DELETE" -> "".toRequestBody(mediaType)
            else -> null
        }
        transferRequest(path, method, requestBody).use { response ->
            if (!response.isSuccessful) {
                // The error text comes from the JSON body, or else a message that includes the
                // status code.
                val text = response.body?.string().orEmpty()
                throw IOException(
                    messageOf(
                        runCatching { parseJson(text) }.getOrNull(),
                        "文件读取失败（${response.code}）",
                    ),
                )
            }
            destination.parentFile?.mkdirs()
            // The temp file sits beside the destination, so the move below stays in the same
            // directory.
            val temp = File(destination.path + ".part")
            try {
                val source = response.body?.byteStream()
                    ?: throw IOException("服务器返回空文件")
                var bytes = 0L
                source.use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var read: Int
                        // read returns -1 only at the end of the stream; a return of 0 just loops
                        // again.
                        while (input.read(buffer).also { read = it } >= 0) {
                    bytes += read
                            // The limit is 157,286,400 bytes, checked before the chunk is written,
                            // so the chunk that crosses it never reaches the temp file.
                            if (bytes > 150L * 1024L * 1024L) throw IOException("视频超过150MB限制")
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // A zero-byte body is treated as an error, not an empty file.
                if (bytes == 0L) throw IOException("服务器返回空文件")
                // Any existing destination is overwritten; until this point it is left untouched.
                Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (error: Throwable) {
                // Throwable also covers coroutine cancellation, so a partial .part file is removed
                // before rethrowing.
                temp.delete()
                throw error
            }
            temp.delete()
            destination
        }
    }

    /** Streams an HTTPS URL to destination; no auth headers are sent. */
    suspend fun downloadHttpsToFile(url: String, destination: File): File = withContext(Dispatchers.IO) {
        // An unparsable URL gives IOException, and a non-HTTPS one gives IllegalArgumentException
        // from require.
        val parsed = url.toHttpUrlOrNull()
            ?: throw IOException("成片下载地址无效")
        require(parsed.isHttps) { "成片只能从HTTPS地址下载" }
        // Built directly rather than through transferRequest, so neither the token nor the
        // identity header is attached.
        val request = Request.Builder().url(parsed).get().build()
        // Redirects are not followed.
        client.newBuilder()
            .followSslRedirects(true)
            .followRedirects(false)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
            .newCall(request)
            .execute()
            .use { response ->
                if (!response.isSuccessful) {
                    // With redirects off, a 302 is not successful and ends up here as a failure
                    // carrying 302.
                    throw IOException("成片下载失败（${response.code}）")
                }
                streamToFile(response, destination)
            }
    }

    /**
     * Returns an open Response that the caller must close; both callers wrap it in use.
     */
    private fun transferRequest(
        path: String,
        method: String,
        body: RequestBody?,
        headers: Map<String, String> = emptyMap(),
    ): Response {
        require(path.startsWith("/api/")) { "文件地址必须是本系统接口" }
        require(operatingIdentityId == 0L || operatorId == AuthStore.userId()) { "登录账号已更换" }
        require(
            headers.keys.none {
                it.equals("Authorization", true) ||
                    it.equals("X-Elvozo-Identity", true)
            },
        ) { "认证请求头由原生网络层管理" }
        val builder = Request.Builder()
            .url(ServerConfig.origin(context) + path)
            .method(method, body)
        // Caller headers go on first, and the require above keeps them from touching the auth
        // headers set next.
        headers.forEach { (name, value) -> builder.header(name, value) }
        val token = requestToken?.takeIf(String::isNotBlank)
        if (token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        if (operatingIdentityId > 0L && OperatingIdentity.socialPath(path)) {
            builder.header("X-Elvozo-Identity", operatingIdentityId.toString())
        }
        // 120-second read and write timeouts allow for large upload and download bodies.
        return client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
            .newCall(builder.build())
            .execute()
    }

    /**
     * Same streaming, size cap, empty check and cleanup as the inline code in downloadToFile.
     */
    private fun streamToFile(response: Response, destination: File): File {
        destination.parentFile?.mkdirs()
        val temp = File(destination.path + ".part")
        try {
            val source = response.body?.byteStream()
                ?: throw IOException("服务器返回空文件")
            var bytes = 0L
            source.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        bytes += read
                        if (bytes > 150L * 1024L * 1024L) throw IOException("视频超过150MB限制")
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (bytes == 0L) throw IOException("服务器返回空文件")
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (error: Throwable) {
            temp.delete()
            throw error
        }
        temp.delete()
        return destination
    }

    /** Parses a response as a JSON object or top-level array. */
    private fun parseJson(text: String): Any = when (text.trimStart().firstOrNull()) {
        '{' -> JSONObject(text)
        '[' -> JSONArray(text)
        else -> error("response is not a JSON object or array")
    }

    // The code is read from the error object first, then from the root.
    private fun codeOf(parsed: Any?, fallback: String): String {
        // An array or null result falls back directly.
        val json = parsed as? JSONObject ?: return fallback
        // Example: {"error":{"code":""},"code":"E1"} gives "E1", and {} gives the fallback.
        return json.optJSONObject("error")?.optString("code")
            ?.takeIf(String::isNotBlank) ?: json.optString("code", fallback)
    }

    private fun messageOf(parsed: Any?, raw: String): String {
        // Non-object bodies are cut to their first 240 characters.
        val json = parsed as? JSONObject ?: return raw.take(240)
        // Order of preference: error.message, then error as a plain string, then the root message,
        // then the truncated raw body.
        val localized = json.optJSONObject("error")?.optString("message")
            ?.takeIf(String::isNotBlank)
            ?: json.opt("error").let { it as? String }?.takeIf(String::isNotBlank)
        return localized ?: json.optString("message", raw.take(240))
    }

    /**
     * Adds the current lotteryVersion query to lottery reads (latest, history, events)
     * that don't already carry one.
     */
    private fun scopeLotteryPath(path: String): String {
        // Only the first segment after /api/lottery/ is tested, case-insensitively;
        // "/api/lottery/History/2" gives "history".
        if (!path.startsWith("/api/lottery/")) return path
        val reads = setOf("latest", "history", "events")
        // A query directly after the segment, as in "latest?x=1", yields "latest?x=1", which is
        // not in the set, so that path is returned unchanged.
        val section = path.substringAfter("/api/lottery/", "").substringBefore('/').lowercase()
        if (section !in reads) return path
        // A placeholder origin lets the relative path be parsed with its existing query.
        val uri = "http://localhost$path".toHttpUrlOrNull() ?: return path
        // A lotteryVersion already supplied by the caller wins.
        if (uri.queryParameter("lotteryVersion") != null) return path
        val version = AuthStore.snapshot().lotteryVersion
        // The URL is rebuilt so the new parameter is encoded and joined to any existing query;
        // stripping the placeholder origin leaves the relative path and query.
        return uri.newBuilder().addQueryParameter("lotteryVersion", version)
            .build().toString().removePrefix("http://localhost")
    }

    /**
     * The lock lives in the companion object, so all client instances in the process share it when
     * reading and writing the preferences.
     */
    private fun operationIdFor(cacheKey: String): String = synchronized(PARTICIPATION_OPERATION_LOCK) {
        val preferences = context.getSharedPreferences(PARTICIPATION_OPERATION_PREFERENCES, Context.MODE_PRIVATE)
        // A stored non-blank id is reused; a blank value counts as missing.
        preferences.getString(cacheKey, null)?.takeIf(String::isNotBlank) ?: run {
            val operationId = "groupbuy-${UUID.randomUUID()}"
            // commit writes synchronously, so the id is saved before the request goes out; if
            // saving fails, check throws and nothing is sent.
            check(preferences.edit().putString(cacheKey, operationId).commit()) { "参与申请操作编号保存失败" }
            operationId
        }
    }


    /**
     * Called only after a non-error response; if removal fails, check throws and request raises
     * IllegalStateException even though the server accepted the call.
     */
    private fun completeOperation(cacheKey: String) {
        synchronized(PARTICIPATION_OPERATION_LOCK) {
            check(
                context.getSharedPreferences(PARTICIPATION_OPERATION_PREFERENCES, Context.MODE_PRIVATE)
                    .edit().remove(cacheKey).commit(),
            ) { "参与申请操作编号清理失败" }
        }
    }

    companion object {
        private const val PARTICIPATION_OPERATION_PREFERENCES = "native_group_buy_operations"
        /**
         * Example: "/api/business/group-buys/42/participations" matches; a trailing slash or a
         * query string does not.
         */
        private val GROUP_BUY_PARTICIPATION =
            Regex("^/api/business/group-buys/[0-9]+/participations$")
        private val PARTICIPATION_OPERATION_LOCK = Any()

        /**
         * The key hashes the operator id, path and body text joined by newlines, so the same
         * account posting the same body to the same group buy maps to one stored operation id.
         */
        internal fun participationCacheKey(
            path: String,
            method: String,
            headers: Map<String, String>,
            operatorId: Long,
            body: String?,
        ): String? {
            // Only POST, matched case-insensitively, to a participation path without a
            // caller-supplied Idempotency-Key produces a key.
            if (!method.equals("POST", ignoreCase = true)) return null
            if (!GROUP_BUY_PARTICIPATION.matches(path)) return null
            if (headers.keys.any { it.equals("Idempotency-Key", ignoreCase = true) }) {
                return null
            }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$operatorId\n$path\n${body.orEmpty()}".toByteArray(Charsets.UTF_8))
            // Each byte is masked to 0..255 so it prints as two hex digits, giving
            // "participation_" followed by 64 hex characters.
            return "participation_${digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }}"
        }

        /**
         * Applies the same three conditions as participationCacheKey; the default lambda makes a
         * fresh id on every call for callers that do not persist one.
         */
        internal fun headersFor(
            path: String,
            method: String,
            headers: Map<String, String>,
            operationId: () -> String = { "groupbuy-${UUID.randomUUID()}" },
        ): Map<String, String> {
            if (!method.equals("POST", ignoreCase = true)) return headers
            if (!GROUP_BUY_PARTICIPATION.matches(path)) return headers
            if (headers.keys.any { it.equals("Idempotency-Key", ignoreCase = true) }) {
                return headers
            }
            // The caller's map is copied, not changed, and LinkedHashMap keeps its order with the
            // new key last.
            return LinkedHashMap(headers).apply {
                put("Idempotency-Key", operationId())
            }
        }
    }
}
