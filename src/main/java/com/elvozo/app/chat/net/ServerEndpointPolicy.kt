package com.elvozo.app.chat.net

import java.net.URI

object ServerEndpointPolicy {
    private val localCleartextHosts = setOf("10.0.2.2", "127.0.0.1", "localhost", "::1")

    @JvmStatic
    fun normalize(raw: String?, debug: Boolean): String {
        val value = raw?.trim().orEmpty()
        require(value.isNotEmpty()) { "服务器地址不能为空" }
        // Any explicit scheme other than http or https is rejected. Without a scheme, http is
        // assumed in debug mode and https otherwise.
        val hasScheme = Regex("""(?i)^[a-z][a-z0-9+.-]*://""").containsMatchIn(value)
        require(!hasScheme || Regex("""(?i)^https?://.+""").matches(value)) { "服务器地址必须使用HTTP或HTTPS" }
        val uri = URI(if (hasScheme) value else if (debug) "http://$value" else "https://$value")
        var scheme = uri.scheme?.lowercase()
        require(scheme == "http" || scheme == "https") { "服务器地址必须使用HTTP或HTTPS" }
        val host = uri.host?.lowercase()
        require(!host.isNullOrBlank()) { "服务器地址缺少主机" }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
            "服务器地址不能包含账号、查询参数或片段"
        }
        var port = uri.port
        if (!debug && scheme == "http" && host.removeSurrounding("[", "]") !in localCleartextHosts) {
            scheme = "https"
            if (port == 80) port = -1
        }
        val rawPath = (uri.path ?: "").trimEnd('/')
        // A path of "/x/" becomes "/x/app/" and "/app" becomes "/app/".
        val path = if (rawPath.endsWith("/app")) rawPath else "$rawPath/app"
        return URI(scheme, null, host, port, "$path/", null, null).toASCIIString()
    }

    @JvmStatic
    fun webSocketOrigin(raw: String?, debug: Boolean): String {
        val endpoint = URI(normalize(raw, debug))
        // normalize already allows only http and https, so every other case here is http.
        val scheme = if (endpoint.scheme == "https") "wss" else "ws"
        return URI(scheme, null, endpoint.host, endpoint.port, null, null, null)
            .toASCIIString()
    }

}
