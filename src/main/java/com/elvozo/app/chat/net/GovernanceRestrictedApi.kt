/*
 * Sends appeal and restricted-session requests after GovernanceRestrictedScope validates each
 * route and supplies the token header; call unwraps a JSON envelope, while download returns the
 * raw response.
 */
package com.elvozo.app.chat.net

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class GovernanceRestrictedApi(private val context: Context) {
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build()

    /**
     * requireRoute throws first, so a rejected path, method or token never reaches the network.
     */
    private fun request(path: String, method: String, body: JSONObject?, token: String?): Request {
        GovernanceRestrictedScope.requireRoute(path, method, token)
        // A POST without a body sends an empty JSON body, since OkHttp rejects a POST with none.
        val requestBody = body?.let {
            it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        } ?: if (method == "POST") "".toRequestBody("application/json".toMediaType()) else null
        return Request.Builder().url(ServerConfig.origin(context) + path).method(method, requestBody).apply {
            header("Accept", "application/json,image/png,image/jpeg")
            GovernanceRestrictedScope.headers(token).forEach { (name, value) -> header(name, value) }
        }.build()
    }

    suspend fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(request(path, method, body, token)).execute().use { response ->
            val root = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            // Unparseable JSON leaves root null, and any ok value other than boolean true fails,
            // even on HTTP 200.
            if (!response.isSuccessful || root?.opt("ok") != true) {
                val failure = ChatFailureData.parse(response.code, root)
                throw ChatApiException(failure.code, response.code, failure.message)
            }
            // A successful envelope that lacks data still throws.
            root.optJSONObject("data") ?: throw IllegalStateException("")
        }
    }

    /**
     * The response is returned open, so the caller must close it.
     */
    fun download(path: String, token: String): Response =
        client.newCall(request(path, "GET", null, token)).execute()
}
