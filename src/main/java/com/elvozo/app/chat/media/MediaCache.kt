/*
 * Keeps chat media on local disk, keyed by message server id and file extension, and picks local
 * files or thumbnails for messages that have not been sent yet. Every read goes through a
 * VerifiedMediaDiskCache taken from one shared map, so each directory has exactly one cache
 * instance. The image cache lives under cacheDir and the video cache under noBackupFilesDir, and
 * both are split by user id and identity id. Downloads and copies run through copyBounded, which
 * enforces a size limit for each file. Failures are logged and returned as null, but coroutine
 * cancellation is always rethrown.
 */
package com.elvozo.app.chat.media

import android.app.Activity
import android.content.Context
import android.os.SystemClock

import com.elvozo.app.VerifiedMediaDiskCache
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.OperatingChatSessions
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** 媒体本地缓存（(serverId, ext) 命名，幂等复用），并提供发送侧可复用的本地缩略图。 */
object MediaCache {
    /**
     * The first two limits are total budgets for each cache directory (512 MiB for images, 2 GiB
     * for videos); the next three cap a single file (100 MiB video, 10 MiB cover, 20 MiB other
     * attachment).
     */
    private const val DISK_CACHE_BYTES = 512L * 1024L * 1024L
    private const val VIDEO_DISK_CACHE_BYTES = 2L * 1024L * 1024L * 1024L
    private const val VIDEO_MAX_BYTES = 100L * 1024L * 1024L
    private const val COVER_MAX_BYTES = 10L * 1024L * 1024L
    private const val ATTACHMENT_MAX_BYTES = 20L * 1024L * 1024L
    /**
     * Keyed by absolute directory path, so every caller that resolves the same user and identity
     * shares one cache object and its size accounting.
     */
    private val disks = ConcurrentHashMap<String, VerifiedMediaDiskCache>()

    /**
     * An Activity uses the session bound to that screen, and any other context falls back to the
     * global graph, so the identity and the cache directory follow the active session.
     */
    private fun api(ctx: Context): com.elvozo.app.chat.net.ChatApi =
        if (ctx is Activity) OperatingChatSessions.forActivity(ctx).api else ChatGraph.api

    fun dir(ctx: Context): File {
        val d = File(ctx.cacheDir, "chat-media/${AuthStore.userId()}/${api(ctx).identityId}")
        // The second isDirectory check covers the case where mkdirs returns false because another
        // thread created the directory first.
        check(d.isDirectory || d.mkdirs() || d.isDirectory) { "聊天媒体缓存目录创建失败" }
        return d
    }

    private fun disk(ctx: Context): VerifiedMediaDiskCache {
        val directory = dir(ctx)
        return disks.computeIfAbsent(directory.absolutePath) {
            VerifiedMediaDiskCache(
                directory = directory,
                maximumBytes = DISK_CACHE_BYTES,
            )
        }
    }

    internal fun videoDisk(ctx: Context, userId: Long, identityId: Long): VerifiedMediaDiskCache {
        // userId must be positive, while identityId may be 0.
        require(userId > 0 && identityId >= 0) { "视频缓存身份无效" }
        val directory = File(
            ctx.noBackupFilesDir,
            "chat-videos/$userId/$identityId",
        )
        return disks.computeIfAbsent(directory.absolutePath) {
            VerifiedMediaDiskCache(directory, VIDEO_DISK_CACHE_BYTES)
        }
    }

    /**
     * For example, "image/PNG; charset=x" reduces to "image/png" and gives "png"; with no mime,
     * "/f/a.jpeg?t=1" gives "jpeg", not "jpg".
     */
    fun extOf(url: String?, mime: String?): String {
        val m = mime
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
        when (m) {
            "image/jpeg" -> return "jpg"
            "image/png" -> return "png"
            "image/gif" -> return "gif"
            "image/webp" -> return "webp"
            "video/mp4" -> return "mp4"
            "video/webm" -> return "webm"
            "video/quicktime" -> return "mov"
        }
        val u = (url ?: "").substringBefore('?')
        listOf(".jpg", ".jpeg", ".png", ".gif", ".m4a", ".mp4", ".webp").forEach {
            if (u.endsWith(it, ignoreCase = true)) return it.removePrefix(".")
        }
        // An audio mime with no known suffix gives "m4a"; everything else falls back to "jpg".
        return if (m?.startsWith("audio") == true) "m4a" else "jpg"
    }

    /** 确保远端媒体已下载到本地缓存并返回文件；未发送的消息返回仍存在的本地文件，否则返回 null。 */
    suspend fun ensure(ctx: Context, m: MessageEntity): File? {
        val sid = m.serverId
        // A message with no serverId is unsent, so only its local file is considered and nothing
        // is downloaded.
        if (sid == null) {
            val f = File(m.localMediaPath ?: "")
            return if (f.exists()) f else null
        }
        val url = m.attachmentUrl ?: return null
        return ensureAttachment(
            ctx,
            sid,
            url,
            mimeOf(m) ?: if (m.messageType == "video") "video/mp4" else null,
        )
    }

    /** 把附件读进已验证缓存（视频单独存放，优先复用旧缓存中的同一文件）；下载失败时记录日志并返回 null。 */
    suspend fun ensureAttachment(
        ctx: Context,
        messageId: Long,
        url: String,
        mime: String?,
    ): File? = withContext(Dispatchers.IO) {
        // The url must be a path relative to the account's API host, and the id must be positive,
        // because it becomes the cache key.
        require(messageId > 0 && url.startsWith('/')) { "聊天附件地址无效" }
        val ext = extOf(url, mime)
        val video = mime?.startsWith("video/", ignoreCase = true) == true ||
            ext in setOf("mp4", "webm", "mov")
        val account = api(ctx)
        val image = disk(ctx)
        val videoCache = if (video) {
            videoDisk(ctx, AuthStore.userId(), account.identityId)
        } else {
            image
        }
        // The per-file limit also bounds copying from an older entry, so an oversized legacy file
        // fails in the same way as an oversized download.
        val retainLimit = if (video) VIDEO_MAX_BYTES else ATTACHMENT_MAX_BYTES
        // Used only to report how long a failed read took.
        val started = SystemClock.elapsedRealtime()
        try {
            // The lambda writes the full payload into the output file it is given; throwing from
            // it makes the whole call fall into the catch below.
            val file = videoCache.get(
                key = messageId.toString(),
                extension = ext,
                maximumEntryBytes = retainLimit,
            ) { output ->
                val legacyVideo = if (video) {
                    // The second lookup tries the "jpg" extension, which extOf assigns when
                    // neither the mime nor the url suffix names a known type.
                    image.find(messageId.toString(), ext, retainLimit)
                        ?: image.find(messageId.toString(), "jpg", retainLimit)
                } else {
                    null
                }
                if (legacyVideo != null) {
                    FileInputStream(legacyVideo).use { input ->
                        FileOutputStream(output).use {
                            copyBounded(input, it, retainLimit)
                        }
                    }
                } else account.download(url).use { resp ->
                    if (!resp.isSuccessful) {
                        ChatLog.w("media:download ${resp.code} url=$url")
                        throw java.io.IOException("聊天媒体读取失败（HTTP ${resp.code}）")
                    }
                    val body = resp.body ?: throw java.io.IOException("聊天媒体响应为空")
                    body.byteStream().use { input ->
                        FileOutputStream(output).use { copyBounded(input, it, retainLimit) }
                    }
                }
            }
            file
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only the path is logged, so query parameters stay out of the log; if the url cannot
            // be parsed, the text before '?' is used instead.
            val path = runCatching { URI(url).path }.getOrElse { url.substringBefore('?') }
            ChatLog.w(
                "media:download failed path=$path " +
                    "after=${SystemClock.elapsedRealtime() - started}ms " +
                    "type=${error.javaClass.simpleName} message=${error.message}",
            )
            null
        }
    }

    /**
     * 把已发送视频的本地文件复制进指定账号/身份的视频缓存。
     * 原文件不在这里删除。
     */
    suspend fun retainSentVideo(
        ctx: Context,
        userId: Long,
        identityId: Long,
        messageId: Long,
        url: String,
        mime: String?,
        source: File,
    ) {
        require(messageId > 0 && source.isFile) { "已发送视频本地文件无效" }
        // A null mime defaults to video/mp4, so in that case the extension is always "mp4". The
        // same messageId key is used that ensureAttachment later looks up.
        val ext = extOf(url, mime ?: "video/mp4")
        videoDisk(ctx, userId, identityId).get(
            key = messageId.toString(),
            extension = ext,
            maximumEntryBytes = VIDEO_MAX_BYTES,
        ) { output ->
            FileInputStream(source).use { input ->
                FileOutputStream(output).use { copyBounded(input, it, VIDEO_MAX_BYTES) }
            }
        }
    }

    /** 发送侧乐观消息可立即使用的本地缩略图（有 .thumb.jpg 侧车则用之，否则用源文件；无则 null）。 */
    fun localThumb(m: MessageEntity): File? {
        val path = m.localMediaPath ?: return null
        val f = File(path)
        if (!f.exists()) return null
        // For example, "/x/clip.mp4" looks for "/x/clip.thumb.jpg" beside it.
        val thumb = File(f.parentFile, "${f.nameWithoutExtension}.thumb.jpg")
        return if (thumb.exists()) thumb else f
    }

    /** 未发送的消息用本地缩略图，已发送的消息走 ensure。 */
    suspend fun ensureThumb(ctx: Context, m: MessageEntity): File? =
        if (m.serverId == null) localThumb(m) else ensure(ctx, m)

    /**
     * 服务端从视频 meta 注入的封面（cover_url），读进磁盘缓存并返回文件；
     * 失败返回 null。区别于 ensure（那是下载整段视频）。
     */
    suspend fun ensureVideoCover(ctx: Context, m: MessageEntity): File? = withContext(Dispatchers.IO) {
        if (m.serverId == null) return@withContext localThumb(m)
        // Unparseable meta JSON, a blank value or the literal text "null" all end with a null
        // result and no request.
        val coverUrl = m.attachmentMeta
            ?.let { runCatching { JSONObject(it).optString("cover_url") }.getOrNull() }
            ?.takeIf { it.isNotBlank() && it != "null" }
            ?: return@withContext null
        try {
            // The "_cover" suffix keeps the cover separate from the attachment key of the same
            // message in the shared image cache.
            disk(ctx).get(
                key = "${m.serverId}_cover",
                extension = "jpg",
                maximumEntryBytes = COVER_MAX_BYTES,
            ) { output ->
                api(ctx).download(coverUrl).use { resp ->
                    if (!resp.isSuccessful) {
                        ChatLog.w("cover:download ${resp.code} url=$coverUrl")
                        throw java.io.IOException("视频封面读取失败（HTTP ${resp.code}）")
                    }
                    val body = resp.body ?: throw java.io.IOException("视频封面响应为空")
                    body.byteStream().use { input ->
                        FileOutputStream(output).use { copyBounded(input, it, COVER_MAX_BYTES) }
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            ChatLog.w("cover:download failed ${e.message}")
            null
        }
    }

    /**
     * Malformed meta JSON or a blank "mime" field gives null, which lets ensure fall back to a
     * default based on the message type.
     */
    private fun mimeOf(m: MessageEntity): String? {
        return try {
            val meta = m.attachmentMeta ?: return null
            val mime = JSONObject(meta).optString("mime")
            if (mime.isNotBlank()) mime else null
        } catch (_: Exception) {
            null
        }
    }

    private fun copyBounded(input: InputStream, output: OutputStream, maximumBytes: Long) {
        val buffer = ByteArray(64 * 1024)
        var written = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The count is checked before writing, so the chunk that crosses the limit is never
            // written. With a 10 MiB limit, a read that brings the total to 10 MiB plus one byte
            // throws.
            written += read
            if (written > maximumBytes) {
                throw java.io.IOException("聊天媒体超过本地缓存上限")
            }
            output.write(buffer, 0, read)
        }
        // A stream that ends before any byte is treated as a failure, so an empty file never
        // counts as a successful fill.
        if (written <= 0) throw java.io.IOException("聊天媒体响应为空")
    }
}
