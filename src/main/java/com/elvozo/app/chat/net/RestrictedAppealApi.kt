/*
 * Sends JSON requests to the help-center appeal endpoints on the configured server origin. Before
 * any request is built, RestrictedAppealScope checks its path, method and token. request assembles
 * the OkHttp request, call runs it on the IO dispatcher and returns the envelope's data object,
 * and download returns the raw response. Every call shares one client with fixed connect, read and
 * write timeouts.
 */
package com.elvozo.app.chat.net

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class RestrictedAppealApi(private val context: Context) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun request(path: String, method: String, body: JSONObject?, token: String?): Request {
        RestrictedAppealScope.requireRoute(path, method, token)
        // OkHttp requires a body for POST, PATCH and PUT, so these methods get an empty JSON body
        // when none is given; other methods get null.
        val requestBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
            ?: if (method in setOf("POST", "PATCH", "PUT")) "".toRequestBody("application/json".toMediaType()) else null
        return Request.Builder()
            .url(ServerConfig.origin(context) + path)
            .method(method, requestBody)
            .apply { RestrictedAppealScope.headers(token).forEach { (key, value) -> header(key, value) } }
            .build()
    }

    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            client.newCall(request(path, method, body, token)).execute().use { response ->
                val raw = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                // A call fails when the HTTP status is not 2xx, the body is not a JSON object, or
                // "ok" is not boolean true. ChatFailureData.parse maps the failure into a
                // ChatApiException that carries both the failure code and the HTTP status.
                if (!response.isSuccessful || raw == null || raw.opt("ok") != true) {
                    val failure = ChatFailureData.parse(response.code, raw)
                    throw ChatApiException(
                        failure.code,
                        response.code,
                        failure.message
                    )
                }
                // A successful envelope without a data object raises IllegalStateException.
                raw.optJSONObject("data") ?: error("申诉响应格式错误")
            }
        }

    /**
     * The caller owns the returned Response and must close it. The call blocks the calling thread.
     */
    fun download(path: String, token: String): Response = client.newCall(request(path, "GET", null, token)).execute()
}
