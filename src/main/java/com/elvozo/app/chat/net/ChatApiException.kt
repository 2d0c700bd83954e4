package com.elvozo.app.chat.net

/** API 失败：code 为错误码，http 为 HTTP 状态码。 */
class ChatApiException(val code: String, val http: Int, message: String) : Exception(message)
