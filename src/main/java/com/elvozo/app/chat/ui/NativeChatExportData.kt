/*
 * Parses export-job responses. Fields are read from a nested data object when one exists and from
 * the top level otherwise, and alternate key spellings are tolerated.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal object NativeChatExportData {
    fun parseStart(json: JSONObject): NativeChatExportStart {
        val row = json.optJSONObject("data") ?: json
        // A missing or non-positive id falls back to requestId. If that is also absent or zero,
        // the require below throws.
        val id = row.long("id").takeIf { it > 0 } ?: row.long("requestId")
        require(id > 0) { "导出响应缺少任务 id" }
        return NativeChatExportStart(id, row.optString("status", "pending"))
    }

    fun parseStatus(json: JSONObject): NativeChatExportStatus {
        val row = json.optJSONObject("data") ?: json
        return NativeChatExportStatus(
            status = row.optString("status", "unknown").trim().lowercase(),
            error = row.optString("error", row.optString("message", "")).trim(),
            downloadUrl = row.optString("download_url", row.optString("downloadUrl", "")).trim()
        )
    }

    // Accepts numeric or string values; anything else yields 0.
    private fun JSONObject.long(key: String): Long = when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: 0L
        else -> 0L
    }
}
