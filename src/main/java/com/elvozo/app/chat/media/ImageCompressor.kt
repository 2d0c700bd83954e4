/*
 * Turns a picked image into files ready to send in chat, all written under the app cache's
 * "chat-send" folder. compress first reads only the image bounds, then takes one of two paths.
 * GIFs go to preserveGif, which copies the original bytes and adds a still JPEG thumbnail. Other
 * images are decoded at a power-of-two sample size, turned upright from their EXIF orientation,
 * scaled to at most 1280 px on the long edge, and saved beside a thumbnail of at most 300 px.
 * fileToDataUrl turns a saved file into a base64 data URL.
 */
package com.elvozo.app.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import com.elvozo.app.chat.ChatLog
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// 图片压缩管线(Android 版)。
/// 用 [ExifInterface] 读方向,构造 [Matrix] 旋转回正确朝向,再缩放到 1280 边,
/// 缩略图另存 300 边。GIF 保留原文件,只另存一张缩略图。

object ImageCompressor {

    /**
     * Caps the long edge of the sent image, and is also the limit the inSampleSize loop works
     * toward.
     */
    private const val MAX_EDGE = 1280
    private const val THUMB_EDGE = 300

    /** Limits an image (or its thumbnail) must keep to be sent, as CustomEmojiData checks them. */
    const val MAX_IMAGE_EDGE = CustomEmojiData.MAX_EDGE
    const val MAX_IMAGE_PIXELS = CustomEmojiData.MAX_PIXELS
    const val MAX_THUMBNAIL_BYTES = 2L * 1024L * 1024L

    data class Result(
        val file: File,           // 压缩后的图片
        val thumbFile: File,      // 缩略图
        val width: Int,
        val height: Int,
        val mime: String,
    )

    /// 压缩选中图片。返回 null = 读取/解码失败,不抛给调用方。
    suspend fun compress(ctx: Context, uri: Uri): Result? = withContext(Dispatchers.IO) {
        try {
            // 先探宽高(只读头,不解整图)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // A missing stream or an undecodable header leaves the probed size at zero or below,
            // so this covers both failures.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                // 读不到尺寸,放弃。
                return@withContext null
            }

            // GIFs keep their original animation/data. Re-encoding through
            // Bitmap collapses them to a single frame.
            if (bounds.outMimeType == "image/gif") {
                // preserveGif throws on failure, and the outer catch turns that into a null
                // result.
                return@withContext preserveGif(ctx, uri, bounds.outWidth, bounds.outHeight)
            }

            // EXIF 方向:只对 JPEG/HEIC/HEIF 读 ExifInterface;其余格式按原向处理。
            val exifAngle =
                if (bounds.outMimeType in setOf("image/jpeg", "image/heic", "image/heif")) {
                    // Each read opens a new stream because the bounds probe used up the earlier
                    // one; a null stream ends the whole call with null.
                    ctx.contentResolver.openInputStream(uri)?.use { `is` ->
                        val ei = ExifInterface(`is`)
                        ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        )
                    } ?: return@withContext null
                } else {
                    ExifInterface.ORIENTATION_NORMAL
                }

            // 解码(用 inSampleSize 粗降尺度省内存,再精确缩放)
            var sample = 1
            var w = bounds.outWidth
            var h = bounds.outHeight
            // Halves only while the half is still at least 1280, so the decoded image never drops
            // below the target. For 5000x3000, one halving gives 2500x1500, then 1250 < 1280 stops
            // the loop with sample 2.
            while (w / 2 >= MAX_EDGE || h / 2 >= MAX_EDGE) {
                sample *= 2; w /= 2; h /= 2
            }
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val src = ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return@withContext null

            // 旋转矩阵(按 EXIF 方向位)
            val m = Matrix()
            // NORMAL, UNDEFINED and any other value leave the matrix as identity, so the src
            // bitmap is reused without a copy.
            when (exifAngle) {
                ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    m.setRotate(90f); m.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    m.setRotate(-90f); m.postScale(-1f, 1f)
                }
            }
            val oriented =
                if (m.isIdentity) src
                else Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)

            // 精准缩到 MAX_EDGE
            val ratio = minOf(1f, MAX_EDGE / max(oriented.width, oriented.height).toFloat())
            val scaled = if (ratio < 1f) {
                val sw = (oriented.width * ratio).toInt()
                val sh = (oriented.height * ratio).toInt()
                Bitmap.createScaledBitmap(oriented, sw, sh, true)
            } else oriented

            // 带 alpha 时走 PNG,否则 JPEG(82%)。
            val hasAlpha = scaled.hasAlpha()
            val fullDir = File(ctx.cacheDir, "chat-send").apply { mkdirs() }
            // One UUID names both the full image and its thumbnail, so the two files pair by name.
            val stem = UUID.randomUUID()
            val fullFile = File(
                fullDir,
                "img_${stem}.${if (hasAlpha) "png" else "jpg"}"
            )
            writeBitmap(scaled, fullFile, hasAlpha)

            // 缩略图
            val tRatio = minOf(1f, THUMB_EDGE / max(scaled.width, scaled.height).toFloat())
            val thumb = if (tRatio < 1f) {
                Bitmap.createScaledBitmap(
                    scaled,
                    (scaled.width * tRatio).toInt(),
                    (scaled.height * tRatio).toInt(),
                    true
                )
            } else scaled
            val thumbFile = File(fullDir, "img_${stem}.thumb.jpg")
            writeBitmap(thumb, thumbFile, false)

            // 回收位图
            val w2 = scaled.width; val h2 = scaled.height
            // The set drops repeated references, because oriented, scaled and thumb may all be the
            // same object as src. Width and height are read before recycling.
            mutableSetOf(scaled, src, oriented, thumb).forEach { it.recycle() }

            Result(fullFile, thumbFile, w2, h2, if (hasAlpha) "image/png" else "image/jpeg")
        } catch (ex: Exception) {
            ChatLog.w("compress failed: ${ex.message}")
            null
        }
    }

    /**
     * Writes PNG at quality 100 when keepPng is true, otherwise JPEG at 82. A false result from
     * compress throws IllegalStateException after use closes the stream.
     */
    private fun writeBitmap(b: Bitmap, f: File, keepPng: Boolean) {
        FileOutputStream(f).use { out ->
            val ok = if (keepPng) b.compress(Bitmap.CompressFormat.PNG, 100, out)
            else b.compress(Bitmap.CompressFormat.JPEG, 82, out)
            check(ok) { "图片保存失败" }
        }
    }

    /**
     * Keeps the GIF bytes unchanged and reports the width and height probed by the caller. If any
     * step fails, both output files are deleted and the error is rethrown.
     */
    private fun preserveGif(ctx: Context, uri: Uri, width: Int, height: Int): Result {
        val dir = File(ctx.cacheDir, "chat-send")
        check(dir.isDirectory || dir.mkdirs())
        val full = File(dir, "${UUID.randomUUID()}.gif")
        val thumb = File(dir, full.nameWithoutExtension + ".thumb.jpg")
        try {
            ctx.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "无法读取原动图" }
                FileOutputStream(full).use { out -> CustomEmojiData.copyBounded(input, out) }
            }
            // A null decode is turned into an exception so that the cleanup in the catch block
            // runs.
            val preview = decodeFileScaled(full.path, THUMB_EDGE)
                ?: throw IllegalStateException("动图预览无法读取")
            try {
                writeBitmap(preview, thumb, keepPng = false)
            } finally {
                preview.recycle()
            }
            return Result(full, thumb, width, height, "image/gif")
        } catch (error: Exception) {
            full.delete()
            thumb.delete()
            throw error
        }
    }

    /**
     * Decodes at the largest power-of-two sample that keeps both edges at or above maxEdge, or
     * returns null on any exception. For 1000x600 with maxEdge 300, sample 2 gives 500x300.
     */
    fun decodeFileScaled(path: String, maxEdge: Int): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= maxEdge ||
                bounds.outHeight / (sample * 2) >= maxEdge
            ) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (_: Exception) {
            null
        }
    }

    /// 读原文件转 base64 data URL,15MB 上限(混入 Base64 后常 ~20MB)。
    fun fileToDataUrl(file: File, mime: String): String {
        val size = file.length()
        // The file must hold between 1 byte and 15 MiB inclusive; an empty or missing file has
        // length 0 and is rejected.
        require(size in 1..(15L * 1024 * 1024)) { "图片为空或超过15MB" }
        val bytes = file.readBytes()
        // Rejects the file if the bytes read do not match a fresh length, for example when the
        // file changed between the two reads.
        require(bytes.size.toLong() == file.length()) { "图片读取不完整，请重新选择" }
        // NO_WRAP keeps the base64 text on a single line, as a data URL needs.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:$mime;base64,$b64"
    }

    /** True when the file starts like one of the image formats the chat accepts. */
    fun isRecognizedImage(file: File): Boolean =
        file.inputStream().use { input -> CustomEmojiData.format(ByteArray(12).also { input.read(it) }) } != null

    /** Writes a thumbnail (at most THUMB_EDGE on its shorter edge) of [image] beside it; its path. */
    fun createThumbnail(image: File): String {
        val preview = decodeFileScaled(image.path, THUMB_EDGE) ?: throw IllegalStateException("图片预览无法读取")
        val thumb = File(image.parentFile, image.nameWithoutExtension + ".thumb.jpg")
        try {
            writeBitmap(preview, thumb, keepPng = false)
        } finally {
            preview.recycle()
        }
        return thumb.absolutePath
    }
}
