/*
 * Turns a JSON page of group files into a NativeGroupFilesPage and formats file sizes and
 * timestamps for display. parsePage drops malformed rows, fills in defaults and reads the paging
 * flag, while sizeLabel and timeLabel are stateless helpers for each row.
 */
package com.elvozo.app.chat.ui

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NativeGroupFilesData {
    fun parsePage(json: JSONObject): NativeGroupFilesPage {
        val rows = json.optJSONArray("files") ?: JSONArray()
        val files = buildList {
            for (i in 0 until rows.length()) {
                // Rows that are not objects, or that lack a positive message_id, are skipped, so
                // every parsed file has a usable id.
                val row = rows.optJSONObject(i) ?: continue
                val messageId = row.optLong("message_id", 0L)
                if (messageId <= 0L) continue
                // Negative size and duration are clamped to zero, and senderName treats the
                // literal text "null" as empty, the same way clean does.
                add(
                    NativeGroupFile(
                        messageId = messageId,
                        name = row.clean("name", "未命名文件"),
                        sizeBytes = row.optLong("size", 0L).coerceAtLeast(0L),
                        mime = row.clean("mime", "application/octet-stream"),
                        messageType = row.clean("message_type", "file"),
                        durationSeconds = row.optInt("duration_seconds", 0).coerceAtLeast(0),
                        createdAt = row.optString("created_at", ""),
                        senderName = row.optString("sender_name", "").takeUnless { it == "null" }.orEmpty(),
                        attachmentUrl = row.optString("attachment_url", ""),
                    )
                )
            }
        }
        // has_more wins, and hasMore is read only when has_more is absent; if neither is present
        // the result is false.
        return NativeGroupFilesPage(files, json.optBoolean("has_more", json.optBoolean("hasMore", false)))
    }

    fun sizeLabel(bytes: Long): String = when {
        // Zero or negative sizes show nothing.
        bytes <= 0L -> ""
        bytes < 1024L -> "${bytes}B"
        // For example, 1536 bytes gives 1.5KB, and Locale.US keeps the decimal point a dot.
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0))
    }

    // "yyyy-MM-ddTHH:mm..." -> "MM-dd HH:mm"
    fun timeLabel(iso: String): String = iso.replace('T', ' ').takeIf { it.length >= 16 }?.substring(5, 16).orEmpty()

    /**
     * Returns the fallback when the key is missing, holds the text "null", or is blank.
     */
    private fun JSONObject.clean(key: String, fallback: String) = optString(key, fallback)
        .takeUnless { it == "null" }
        ?.takeIf(String::isNotBlank)
        ?: fallback
}
