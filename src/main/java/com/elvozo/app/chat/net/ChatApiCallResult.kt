package com.elvozo.app.chat.net

import okhttp3.Response
import org.json.JSONObject

// 通用 IM 响应处理：HTTP 401 或错误码 UNAUTHORIZED = 登录失效（只通知 onUnauthorized 一次）。
// 需 ok=true 且 HTTP 状态 < 400 才返回 data；否则抛 ChatApiException。
internal fun ChatApi.callResult(response: Response): Any? {
        response.use { r ->
            val code = r.code
            val text = r.body?.string().orEmpty()
            val json = try { JSONObject(text) } catch (_: Exception) { null }
            val parsed = json?.let {
                try { it.optBoolean("ok", false) to it.opt("data") } catch (_: Exception) { null }
            }
            // When the body is not JSON, a 2xx status alone counts as ok.
            val ok = parsed?.first ?: (code in 200..299)
            val data = parsed?.second
            val failure = ChatFailureData.parse(code, json)
            // Checked before ok, so an ok=true body still fails on 401.
            if (code == 401 || failure.code == "UNAUTHORIZED") {
                // authNotified stays false if there is no callback or it returns false. The next
                // rejection then notifies again.
                if (!authNotified) {
                    // Pass the token this request was rejected with, not the
                    // currently stored one.
                    val rejectedToken = r.request.header("Authorization")?.removePrefix("Bearer ")
                    authNotified = onUnauthorized?.invoke(rejectedToken) ?: false
                }
                throw ChatApiException("UNAUTHORIZED", code, "登录已失效")
            }
            if (!ok || code >= 400) throw ChatApiException(failure.code, code, failure.message)
            return data

        }
    }
