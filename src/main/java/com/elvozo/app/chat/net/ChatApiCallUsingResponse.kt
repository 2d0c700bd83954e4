/*
 * Turns an already received chat API response into its success data or a ChatApiException, and
 * closes the response when done. The identity snapshot is checked before the body is read and
 * again after the data is extracted, so a login change during the call discards even a successful
 * reply. An unauthorized reply calls onUnauthorized with the bearer token from the request header,
 * and does so only until authNotified becomes true.
 */
package com.elvozo.app.chat.net

import kotlin.io.use
import okhttp3.Response

/** 条件版接口接收发送前捕获的身份；身份变化即使 HTTP 成功也不触达业务。 */
internal suspend fun ChatApi.callUsingResponse(
    response: Response,
    expectedIdentity: AuthStore.Snapshot?,
): Any? {
    return response.use { resp ->
        // 登录身份已变化时，即便 HTTP 成功也不继续处理响应。
        if (expectedIdentity != null && !AuthStore.isCurrentIdentity(expectedIdentity)) {
            throw ChatApiException(
                "IDENTITY_CHANGED", 403, "登录身份已改变，请重新打开聊天核对发送结果"
            )
        }
        val status = resp.code
        val raw = resp.body?.string().orEmpty()
        val json = ChatResponseData.envelope(raw)
        val failure = ChatFailureData.parse(status, json)
        // A 401 status or an UNAUTHORIZED code in the body both count, so a 200 reply carrying
        // that code still fails.
        if (status == 401 || failure.code == "UNAUTHORIZED") {
            if (!authNotified && onUnauthorized?.invoke(
                    resp.request.header("Authorization")?.removePrefix("Bearer ")
                ) == true
            ) authNotified = true
            if (failure.code == "SESSION_REPLACED") {
                SessionRevocationNotice.remember(failure.message)
            }
            throw ChatApiException("UNAUTHORIZED", status, failure.message)
        }
        // Any status of 400 or higher, or ok set to false in the envelope, fails with the parsed
        // failure code.
        if (status >= 400 || json?.opt("ok") == false) {
            throw ChatApiException(failure.code, status, failure.message)
        }
        val data = try {
            ChatResponseData.successData(json)
        } catch (e: IllegalArgumentException) {
            throw ChatApiException(
                "INVALID_RESPONSE", status, e.message ?: "服务器未返回有效数据，请重试"
            )
        }
        // 返回结果之前再校验一次身份。
        if (expectedIdentity != null && !AuthStore.isCurrentIdentity(expectedIdentity)) {
            throw ChatApiException(
                "IDENTITY_CHANGED", 403, "登录身份已改变，请重新打开聊天核对发送结果"
            )
        }
        data
    }
}
