/*
 * Keeps the latest session-replaced message in a volatile field visible across threads. from
 * extracts it from an error envelope, remember stores it, peek reads it, and take reads it and
 * then clears it.
 */
package com.elvozo.app.chat.net

import org.json.JSONObject

/**
 * 保存最近一次会话被替换的提示。
 */
object SessionRevocationNotice {
    const val CODE = "SESSION_REPLACED"
    private const val MAX_LENGTH = 200

    @Volatile
    private var message: String? = null

    fun from(envelope: JSONObject?): String? {
        val error = envelope?.opt("error") as? JSONObject ?: return null
        if (error.optString("code") != CODE) return null
        // Messages longer than 200 characters are dropped rather than truncated.
        return ChatFailureData.businessText(error.opt("message"))?.takeIf { it.length <= MAX_LENGTH }
    }

    @Synchronized
    fun remember(value: String?) {
        value?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_LENGTH }?.let { message = it }
    }

    fun peek(): String? = message

    /**
     * Returns the value held before it is reset to null.
     */
    @Synchronized
    fun take(): String? = message.also { message = null }

    fun clear() {
        message = null
    }

}
