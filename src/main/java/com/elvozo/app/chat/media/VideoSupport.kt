/*
 * Prepares a picked video for sending: probe reads its duration and size, copyToCache copies it
 * into the chat-send cache folder, and extractCover saves the first frame as a JPEG cover.
 * extractCover takes the copied file only for its folder and base name, so it runs after
 * copyToCache. Every step runs on the IO dispatcher, logs any exception and returns null.
 */
package com.elvozo.app.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.elvozo.app.chat.ChatLog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发送前的本地侧视频工具：probe 拿时长/尺寸，拷进缓存，截首帧当封面。
 */
object VideoSupport {

    /**
     * Cap on the cover's longest edge, e.g. a 1920x1080 frame scales by 500/1920 to 500x281.
     */
    private const val COVER_EDGE = 500

    data class Probe(val durationSec: Int, val width: Int, val height: Int)

    /** 读不了就返回 null */
    suspend fun probe(ctx: Context, uri: Uri): Probe? = withContext(Dispatchers.IO) {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, uri)
            val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            val rawW = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 0
            val rawH = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 0
            // A missing or non-numeric key has become 0 here, so it yields null; a 400 ms clip
            // rounds down to 0 s and is raised to 1.
            if (durationMs <= 0 || rawW <= 0 || rawH <= 0) null
            else Probe((durationMs / 1000).toInt().coerceAtLeast(1), rawW, rawH)
        } catch (e: Exception) {
            ChatLog.w("video probe failed: ${e.message}")
            null
        } finally {
            // Release errors are swallowed so they cannot replace the returned result.
            runCatching { mmr.release() }
        }
    }

    /** 拷进缓存目录；失败或拷出空文件返回 null */
    suspend fun copyToCache(ctx: Context, uri: Uri, displayName: String): File? =
        withContext(Dispatchers.IO) {
            try {
                val dir = File(ctx.cacheDir, "chat-send").apply { mkdirs() }
                // "clip.MOV" gives "MOV", a name without a dot gives "mp4", and symbols are
                // stripped after the 8-character cut.
                val ext = displayName.substringAfterLast('.', "mp4").take(8).ifBlank { "mp4" }
                    .replace(Regex("[^A-Za-z0-9]"), "")
                val out = File(dir, "vid_${System.currentTimeMillis()}.$ext")
                // A null stream from the resolver returns null before any size check.
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                } ?: return@withContext null
                // Zero-byte copies are deleted, so callers never get an empty file.
                if (out.length() <= 0) { out.delete(); null } else out
            } catch (e: Exception) {
                ChatLog.w("video copy failed: ${e.message}")
                null
            }
        }

    /** 抽首帧做封面，等比缩到 500px 内。失败返回 null */
    suspend fun extractCover(ctx: Context, uri: Uri, videoFile: File): File? =
        withContext(Dispatchers.IO) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(ctx, uri)
                val frame = mmr.frameAtTime ?: return@withContext null
                // Scale never exceeds 1, so smaller frames keep their size.
                val scale = minOf(1f, COVER_EDGE.toFloat() / maxOf(frame.width, frame.height))
                val bitmap: Bitmap = if (scale < 1f) {
                    Bitmap.createScaledBitmap(
                        frame,
                        (frame.width * scale).toInt(),
                        (frame.height * scale).toInt(),
                        true,
                    )
                } else frame
                // vid_123.mp4 gives vid_123.thumb.jpg in the same folder.
                val out = File(videoFile.parentFile, "${videoFile.nameWithoutExtension}.thumb.jpg")
                FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                // With scaling, both bitmaps are recycled; without it they are the same object and
                // neither is recycled.
                if (bitmap !== frame) bitmap.recycle()
                if (frame !== bitmap) frame.recycle()
                out
            } catch (e: Exception) {
                ChatLog.w("cover extract failed: ${e.message}")
                null
            } finally {
                runCatching { mmr.release() }
            }
        }
}
