/*
 * Turns a failed HTTP response into a ChatFailure. The code comes from error.code when it is an
 * upper-case identifier, otherwise HTTP_<status>. The message is the first usable server text, or
 * else a fixed fallback chosen by status.
 */
package com.elvozo.app.chat.net

import org.json.JSONObject

object ChatFailureData {
    /** Maps a backend error envelope to a stable error code and a user-facing message. */
    fun parse(http: Int, envelope: JSONObject?): ChatFailure {
        val error = envelope?.opt("error")
        val errorObject = error as? JSONObject
        // Codes must start with an upper-case letter, use only A–Z, digits and underscores, and
        // run to at most 80 characters; for example a 403 whose code is "forbidden" yields
        // "HTTP_403".
        val stable = when (val raw = errorObject?.opt("code")) {
            is String -> raw.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,79}")) }
            else -> null
        } ?: "HTTP_$http"
        val safeMessage = listOf(
            error as? String,
            errorObject?.opt("message"),
            envelope?.opt("message"),
        ).firstNotNullOfOrNull(::businessText)
            ?: when (http) {
                401 -> "登录已失效"
                403 -> "当前操作未获授权"
                404 -> "记录不存在或已不可查看"
                409 -> "记录已变化，请刷新后核对"
                422 -> "请核对填写内容后重试"
                413 -> "所选文件过大，请重新选择"
                429 -> "操作过于频繁，请稍后再试"
                in 500..599 -> "服务暂不可用，请稍后重试"
                else -> "操作未完成，请重试"
            }
        return ChatFailure(stable, safeMessage)
    }

    fun businessText(value: Any?): String? {
        val text = (value as? String)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 500 }
            ?: return null
        // Text that is blank, longer than 500 characters, shaped like JSON, or matching the
        // markup, stack-trace or SQL patterns is rejected, so the next candidate or the status
        // fallback is used instead.
        if (text.startsWith("{") || text.startsWith("[")) return null
        return text.takeUnless { text.contains(sensitiveSignal) }
    }

    private val sensitiveSignal = Regex(
        "(?i)<(?:html|body|script|!doctype)|\\b(?:java|javax|org\\.springframework)\\.|" +
            "(?:Exception|Error):|\\bat\\s+[A-Za-z_][\\w.$]+\\([^)]*\\)|" +
            "\\b(?:SELECT|INSERT|UPDATE|DELETE)\\s+.*\\b(?:FROM|INTO|SET|WHERE)\\b",
    )
}

/** A failed call: a stable upper-case code and a message that can be shown to the user. */
data class ChatFailure(val code: String, val message: String)
