/*
 * Loads the bundled emoji catalogue from an assets manifest once and caches it, then turns a
 * chosen entry into files ready to send. Preparation checks that the login scope is still current
 * both before and after the file work. It verifies the asset's SHA-256 against the manifest,
 * re-encodes WebP as PNG and writes a JPEG thumbnail. The results go into an outbox directory for
 * each user and identity, and any failure deletes what was written.
 */
package com.elvozo.app.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object BundledEmojiStore {
    data class Item(
        val id: String,
        val kind: String,
        val title: String,
        val file: String,
        val thumb: String,
        val mime: String,
        val width: Int,
        val height: Int,
        val sha256: String,
    )

    /**
     * Volatile plus the second check inside synchronized gives lock-free reads once loaded, and
     * two racing threads parse the manifest only once.
     */
    @Volatile
    private var entries: List<Item>? = null

    fun items(ctx: Context): List<Item> {
        entries?.let { return it }
        return synchronized(this) {
            entries?.let { return it }
            // A missing key or malformed JSON throws here before anything is cached, so the next
            // call tries again.
            val text = ctx.assets.open("chat-custom-emojis/manifest.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val array = JSONObject(text).getJSONArray("items")
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                Item(
                    item.getString("id"), item.getString("kind"), item.getString("title"),
                    item.getString("file"), item.getString("thumb"), item.getString("mime"),
                    item.getInt("width"), item.getInt("height"), item.getString("sha256"),
                )
            }.also { entries = it }
        }
    }

    suspend fun prepareForSend(ctx: Context, scope: CustomEmojiStore.Scope, item: Item): ImageCompressor.Result {
        var prepared: ImageCompressor.Result? = null
        return try {
            withContext(Dispatchers.IO) {
                check(CustomEmojiStore.isCurrent(scope)) { "登录状态已改变，请重新选择表情" }
                // This is data-class equality over all nine fields, so an item whose fields no
                // longer all match the current manifest is rejected.
                val known = items(ctx).firstOrNull { it == item } ?: throw IllegalArgumentException("表情目录已改变，请重新选择")
                val dir = File(ctx.filesDir, "chat-emoji-outbox/${scope.auth.userId}_${scope.identityId}")
                check(dir.isDirectory || dir.mkdirs()) { "无法保存表情待发文件" }
                // Only WebP is converted. For example, "a.webp" becomes "<uuid>.png" with mime
                // image/png, while "a.gif" keeps ".gif" and its own mime.
                val convert = known.mime == "image/webp"
                val fileExt = if (convert) "png" else known.file.substringAfterLast('.')
                val source = File(dir, "${UUID.randomUUID()}.$fileExt")
                // The thumbnail reuses the source's UUID, so each pair of files is named alike.
                val thumb = File(dir, "${source.nameWithoutExtension}.thumb.jpg")
                try {
                    val bytes = ctx.assets.open("chat-custom-emojis/${known.file}").use { it.readBytes() }
                    // Each byte becomes two lowercase hex digits, giving 64 characters to compare
                    // with the manifest value.
                    val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    check(hash == known.sha256) { "表情原文件校验失败，请重新安装正式版本" }
                    if (convert) {
                        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "表情图片损坏" }
                        try {
                            // If compress returns false, the check throws and the catch below
                            // deletes the partial files.
                            source.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                        } finally {
                            // Recycling in finally frees the pixels even when writing fails.
                            bitmap.recycle()
                        }
                    } else source.writeBytes(bytes)
                    val previewBitmap = checkNotNull(ctx.assets.open("chat-custom-emojis/${known.thumb}").use { BitmapFactory.decodeStream(it) }) { "表情预览损坏" }
                    try {
                        thumb.outputStream().use { check(previewBitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
                    } finally {
                        previewBitmap.recycle()
                    }
                    // This catches a logout that happened during the file work. The files just
                    // written are then removed by the catch.
                    check(CustomEmojiStore.isCurrent(scope)) { "登录状态已改变，请重新选择表情" }
                    ImageCompressor.Result(source, thumb, known.width, known.height, if (convert) "image/png" else known.mime)
                        .also { prepared = it }
                } catch (e: Exception) {
                    // Only this attempt's UUID-named files are deleted, so other outbox files are
                    // untouched.
                    source.delete(); thumb.delete(); throw e
                }
            }
        } catch (e: Exception) {
            // Files were written but the result never reached the caller (e.g. cancelled on resume).
            prepared?.let {
                it.file.delete()
                it.thumbFile.delete()
            }
            throw e
        }
    }
}
