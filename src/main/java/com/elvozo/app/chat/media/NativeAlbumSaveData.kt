/*
 * Maps a detected MIME type to an extension and a video flag, and copies a source file into a
 * caller-supplied Destination, publishing it only after a two-pass SHA-256 check. writeVerified
 * streams the source into the destination while hashing it, then reads the destination back and
 * compares both length and digest before calling beforePublish and publish. Coroutine cancellation
 * and the caller's checkCurrent run before every buffer, so either can abort the copy by throwing.
 * Unless publication is confirmed, the finally block deletes the destination.
 */
package com.elvozo.app.chat.media

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object NativeAlbumSaveData {
    data class Format(
        val mime: String,
        val extension: String,
        val video: Boolean
    )

    data class Verified(
        val bytes: Long,
        val sha256: String
    )

    interface Destination {
        @Throws(FileNotFoundException::class)
        fun output(): OutputStream
        @Throws(FileNotFoundException::class)
        fun input(): InputStream
        fun publish()
        fun delete()
        fun isPublished(): Boolean
    }

    fun format(messageType: String, detectedMime: String?): Format {
        // Parameters after ';' are dropped and case is folded, so "Image/JPEG; x=1" becomes
        // "image/jpeg"; a null detected MIME throws.
        val mime = detectedMime
            ?.lowercase(Locale.ROOT)
            ?.substringBefore(';')
            ?.trim()
            ?: throw IllegalStateException("无法确认媒体文件格式")
        val format = when (mime) {
            "image/jpeg" -> Format(mime, "jpg", false)
            "image/png" -> Format(mime, "png", false)
            "image/webp" -> Format(mime, "webp", false)
            "image/avif" -> Format(mime, "avif", false)
            "image/heic", "image/heif" -> Format(mime, "heic", false)
            "image/gif" -> Format(mime, "gif", false)
            "video/mp4" -> Format(mime, "mp4", true)
            "video/3gpp" -> Format(mime, "3gp", true)
            "video/webm" -> Format(mime, "webm", true)
            "video/quicktime" -> Format(mime, "mov", true)
            else -> throw IllegalStateException("无法确认媒体文件格式")
        }
        // A format passes only as "video" with a video format or "image" with a still format; any
        // other messageType always throws, even for a known MIME.
        if (!(messageType == "video" && format.video) && !(messageType == "image" && !format.video)) {
            throw IllegalArgumentException("媒体类型不匹配")
        }
        return format
    }

    suspend fun writeVerified(
        source: File,
        create: () -> Destination,
        checkCurrent: () -> Unit,
        beforePublish: suspend () -> Unit
    ): Verified {
        coroutineContext.ensureActive()
        checkCurrent()
        // The length is taken before copying and read again after it, so a source that changes
        // size during the copy fails the check.
        val expected = source.length()
        if (expected <= 0L) throw IllegalArgumentException("原文件为空")
        val destination = create()
        var published = false
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            destination.output().use { output ->
                source.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        checkCurrent()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        copied += count
                    }
                }
            }
            if (copied != expected || source.length() != expected) throw IllegalStateException("媒体写入不完整")
            val sourceSha = digest.digest()
            // sourceSha is already taken, so the same digest is reset and reused to hash the
            // read-back bytes.
            digest.reset()
            var persisted = 0L
            destination.input().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    checkCurrent()
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                    persisted += count
                }
            }
            // A length mismatch fails even if the digests match, and a digest mismatch fails even
            // if the lengths match.
            if (persisted != expected || !MessageDigest.isEqual(sourceSha, digest.digest())) {
                throw IllegalStateException("媒体回读校验失败")
            }
            // beforePublish runs only after verification, and the checks after it let cancellation
            // or checkCurrent stop the save just before publish.
            beforePublish()
            coroutineContext.ensureActive()
            checkCurrent()
            destination.publish()
            // publish() returning is not taken as success; isPublished must confirm it, otherwise
            // the throw leads finally to delete the file.
            check(destination.isPublished()) { "系统相册尚未发布文件" }
            coroutineContext.ensureActive()
            checkCurrent()
            // Set last, so a cancellation after publish() but before this line still deletes the
            // already published file.
            published = true
            return Verified(
                bytes = expected,
                sha256 = sourceSha.joinToString("") { "%02x".format(it) }
            )
        } finally {
            if (!published) destination.delete()
        }
    }
}
