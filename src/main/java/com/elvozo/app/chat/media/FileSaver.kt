/*
 * Copies a local file into the shared Downloads collection through MediaStore, checks the stored
 * size afterwards, and deletes the new entry if the insert, the copy or that check fails.
 */
package com.elvozo.app.chat.media

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import com.elvozo.app.chat.ChatLog
import java.io.File
import java.io.FileInputStream

object FileSaver {
    /** 保存到公共 Download/彩枢汇/；成功返回 null，失败返回错误文案。 */
    fun saveToDownloads(ctx: Context, source: File, name: String, mime: String): String? {
        // Tracks the inserted row so the catch block can remove it; each explicit failure path
        // clears it before deleting, so the row is not deleted twice.
        var inserted: android.net.Uri? = null
        return try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/彩枢汇")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return "写入下载目录失败"
        inserted = uri
        ctx.contentResolver.openOutputStream(uri)?.use { out -> FileInputStream(source).use { it.copyTo(out) } }
            ?: return "写入下载目录失败".also { inserted = null; ctx.contentResolver.delete(uri, null, null) }
        // 校验实际字节数
        var size = -1L
        ctx.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) size = c.getLong(0)
        }
        // A row that cannot be read leaves size at -1, and an empty source file stores 0 bytes, so
        // both cases count as failure here.
        if (size <= 0) { ChatLog.w("save downloads verify failed size=$size src=${source.length()}"); inserted = null; ctx.contentResolver.delete(uri, null, null); return "写入下载目录失败" }
        null
    } catch (e: Exception) {
        ChatLog.w("save downloads failed: ${e.message}")
        inserted?.let { runCatching { ctx.contentResolver.delete(it, null, null) } }
        "保存失败：${e.message ?: "未知错误"}"
    } }
}
