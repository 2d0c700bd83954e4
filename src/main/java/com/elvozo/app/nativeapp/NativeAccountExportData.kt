/*
 * Reads account export responses. parseStart tells an inline export payload apart from a queued
 * request id, parseStatus reads the polling state, and downloadPath picks the URL to fetch.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeAccountExportData {
    fun parseStart(response: NativeHttpResponse): NativeAccountExportStart {
        val root = response.json as? JSONObject ?: JSONObject(response.body)
        val data = root.optJSONObject("data") ?: root
        // Any of these keys means the export arrived inline, so the whole data object becomes the
        // payload and no request id is kept.
        if (data.has("account") || data.has("growthPointLedger") || data.has("coinLedger")) {
            return NativeAccountExportStart(directJson = data.toString(), requestId = null)
        }
        // A missing id, or one of 0 or less, throws with the server message when one is present.
        return NativeAccountExportStart(
            directJson = null,
            requestId = data.optLong("requestId", 0L).takeIf { it > 0 }
                ?: throw IllegalArgumentException(data.optString("message").ifBlank { "账户导出响应缺少请求编号或数据文件" }),
        )
    }

    fun parseStatus(response: NativeHttpResponse): NativeAccountExportStatus {
        val root = response.json as? JSONObject ?: JSONObject(response.body)
        val data = root.optJSONObject("data") ?: root
        return NativeAccountExportStatus(
            status = data.optString("status").trim().lowercase(),
            downloadUrl = data.optString("downloadUrl").trim().takeIf { it.isNotBlank() },
            message = data.optString("message").trim(),
        )
    }

    fun downloadPath(requestId: Long, path: String?): String {
        require(requestId > 0L) { "导出请求编号无效" }
        // Only paths under /api/ are used; otherwise the path is built from the id, so 42 gives
        // /api/business/account/export/42/download.
        return path?.takeIf { it.startsWith("/api/") }
            ?: "/api/business/account/export/$requestId/download"
    }
}
