/*
 * Turns a picked video into a file ready for chat: it reads the source's duration, size,
 * dimensions and audio flag, then either copies the bytes unchanged or re-encodes them to H.264
 * video and AAC audio with Media3's Transformer, checking the result either way. prepare drives
 * the whole path on the main thread and hops to IO for metadata, copying and size lookups. It
 * retries a failed encode once with a lowered plan before telling the caller to fall back to the
 * original. These methods own the output file: every failing path deletes it, so callers only see
 * it when a Ready result or a byte count comes back.
 */
package com.elvozo.app.chat.media

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.elvozo.app.chat.data.NativeChatVideoData
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object RecordedVideoPreparation {
    /**
     * How often the progress loop in transcode polls the running Transformer, in milliseconds.
     */
    private const val PROGRESS_POLL_MS = 400L

    /**
     * What prepare returns: Ready when the output file holds a verified video, or FallbackRequired
     * with the original's measured size and the last error message once both encode attempts have
     * failed.
     */
    sealed interface Outcome {
        data class FallbackRequired(val originalBytes: Long, val reason: String) : Outcome
        data class Ready(val compressed: Boolean, val bytes: Long) : Outcome
    }

    suspend fun prepare(
        context: Context,
        source: Uri,
        output: File,
        onProgress: (Int) -> Unit = {},
    ): Outcome = withContext(Dispatchers.Main.immediate) {
        // The output is removed on every exit that does not return a Ready result.
        var keep = false
        try {
            val original = metadata(context, source)
            // A duration of 0 also fails here, because a missing duration key reads as 0. The
            // upper bound of 60_500 leaves half a second of slack over sixty seconds. This require
            // sits outside the retry loop, so its exception leaves prepare instead of becoming a
            // fallback.
            require(original.durationMs in 1..60_500L) {
                "聊天视频最长60秒，请先裁剪后再发送"
            }
            // Can be -1 when the size is unknown, and that value still goes to needsCompression as
            // is.
            val originalBytes = sourceSize(context, source)
            if (!RecordedVideoPolicy.needsCompression(originalBytes, original.mime)) {
                copyAndVerify(context, source, output, original)
                keep = true
                return@withContext Outcome.Ready(compressed = false, bytes = output.length())
            }
            // Plan is a var so that the second attempt can use the lowered plan.
            var plan = RecordedVideoPolicy.plan(original.durationMs, original.width, original.height)
            var lastError: Exception? = null
            // Attempt 0 uses the first plan and attempt 1 the lowered one. The failure of both
            // attempts falls through to the FallbackRequired result below.
            repeat(2) { attempt ->
                try {
                    transcode(context, source, output, plan, onProgress)
                    val encoded = metadata(context, output.toUri())
                    RecordedVideoPolicy.verify(
                        sourceDurationMs = original.durationMs,
                        resultDurationMs = encoded.durationMs,
                        bytes = output.length(),
                        sourceAudio = original.audio,
                        resultAudio = encoded.audio,
                    )
                    // 20_971_520 is 20 × 1024 × 1024. A result over that cap counts as a failed
                    // attempt, so it triggers the lowered retry.
                    require(output.length() <= 20_971_520L) {
                        "视频压缩结果超过20MB，尚未发送，请重试"
                    }
                    keep = true
                    return@withContext Outcome.Ready(compressed = true, bytes = output.length())
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    lastError = error
                    // Deletes the output before the next attempt. transcode also refuses to start
                    // if an old file can't be removed.
                    output.delete()
                    if (attempt == 0) plan = RecordedVideoPolicy.lower(plan)
                }
            }
            // The output has already been deleted by the finally block below, so only a size and a
            // reason go back to the caller.
            Outcome.FallbackRequired(
                originalBytes = measureOriginal(context, source, originalBytes),
                reason = lastError?.message ?: "视频压缩失败",
            )
        } finally {
            if (!keep) output.delete()
        }
    }

    /**
     * Copies the source byte for byte without the duration or compression checks, runs wholly on
     * IO, and deletes a partial file on any Throwable, cancellation included, before rethrowing.
     */
    suspend fun copyOriginal(
        context: Context,
        source: Uri,
        output: File,
    ): Long = withContext(Dispatchers.IO) {
        try {
            val original = metadata(context, source)
            copyAndVerify(context, source, output, original)
            output.length()
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
    }

    /**
     * Callers own deletion on failure: prepare relies on its keep flag and copyOriginal on its
     * catch. Any exception from the check after the copy reaches them unchanged.
     */
    private suspend fun copyAndVerify(
        context: Context,
        source: Uri,
        output: File,
        original: Metadata,
    ) {
        withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(source).use { input ->
                checkNotNull(input) { "无法读取视频，请重新选择" }
                output.outputStream().use { NativeChatVideoData.copyOriginal(input, it) }
            }
            val copied = metadata(context, output.toUri())
            RecordedVideoPolicy.verify(
                sourceDurationMs = original.durationMs,
                resultDurationMs = copied.durationMs,
                bytes = output.length(),
                sourceAudio = original.audio,
                resultAudio = copied.audio,
            )
        }
    }

    /**
     * Gets the size from the file itself for file URIs and from the provider's SIZE column
     * otherwise. It returns -1 when the path, the cursor, the row or the value is missing, or when
     * any lookup throws.
     */
    private suspend fun sourceSize(context: Context, source: Uri): Long = withContext(Dispatchers.IO) {
        try {
            if (source.scheme == ContentResolver.SCHEME_FILE) {
                source.path?.let { java.io.File(it).length() } ?: -1L
            } else {
                context.contentResolver.query(
                    source,
                    arrayOf(OpenableColumns.SIZE),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L
                } ?: -1L
            }
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Trusts any positive declared size. When the size is 0 or -1, it streams the source and
     * counts its bytes, and gives -1 if the stream cannot be opened.
     */
    private suspend fun measureOriginal(
        context: Context,
        source: Uri,
        declaredSize: Long,
    ): Long = withContext(Dispatchers.IO) {
        if (declaredSize in 1..104_857_600L) return@withContext declaredSize
        if (declaredSize > 104_857_600L) return@withContext declaredSize
        context.contentResolver.openInputStream(source)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count.toLong()
                // Stops once past 104_857_600 bytes (100 MiB), so a huge file isn't read to the
                // end. For example, a 150 MiB file returns a count just over 100 MiB, at most one
                // 64 KiB buffer beyond it.
                if (total > 104_857_600L) break
            }
            total
        } ?: -1L
    }

    private suspend fun metadata(context: Context, uri: Uri): Metadata = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Keys that are missing or not numeric read as 0, so callers must treat 0 as unknown.
            fun number(key: Int): Long = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            // floorMod folds 90, 270 and -90 to 90, and 0 or 180 to 0. For example, a 1920×1080
            // stream with rotation 270 is reported as 1080 wide and 1920 tall.
            val rotation = Math.floorMod(number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(), 180)
            val codedWidth = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val codedHeight = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val quarterTurn = rotation == 90
            Metadata(
                durationMs = number(MediaMetadataRetriever.METADATA_KEY_DURATION),
                width = if (quarterTurn) codedHeight else codedWidth,
                height = if (quarterTurn) codedWidth else codedHeight,
                audio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes",
                mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
            )
        } finally {
            retriever.release()
        }
    }

    @OptIn(UnstableApi::class)
    private suspend fun transcode(
        context: Context,
        source: Uri,
        output: File,
        plan: RecordedVideoPolicy.Plan,
        onProgress: (Int) -> Unit,
    ) {
        // The scope ties the progress loop to this call, so the loop cannot outlive the export.
        coroutineScope {
            val holder = ProgressHolder()
            var activeTransformer: Transformer? = null
            // Until the transformer is built, activeTransformer is null and each poll does
            // nothing.
            val progressJob = launch(Dispatchers.Main.immediate) {
                while (isActive) {
                    val transformer = activeTransformer
                    if (transformer?.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        // Progress is capped at 99 so that 100 is never reported while the export
                        // is still running.
                        onProgress(holder.progress.coerceIn(0, 99))
                    }
                    delay(PROGRESS_POLL_MS)
                }
            }
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    if (output.exists() && !output.delete()) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(IllegalStateException("无法覆盖视频临时文件"))
                        }
                        return@suspendCancellableCoroutine
                    }
                    // With fallback on, the factory may change the requested bitrates to settings
                    // the device encoder supports.
                    val encoderFactory = DefaultEncoderFactory.Builder(context)
                        .setEnableFallback(true)
                        .setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder()
                                .setBitrate(plan.videoBitrate)
                                .build(),
                        )
                        .setRequestedAudioEncoderSettings(
                            AudioEncoderSettings.Builder()
                                .setBitrate(plan.audioBitrate)
                                .build(),
                        )
                        .build()
                    val transformer = Transformer.Builder(context)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(encoderFactory)
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(
                                composition: Composition,
                                exportResult: ExportResult,
                            ) {
                                if (continuation.isActive) continuation.resume(Unit)
                            }

                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(exportException)
                                }
                            }
                        })
                        .build()
                    activeTransformer = transformer
                    // The cancellation handler can run on any thread. The cancel call is posted to
                    // the main looper, the thread this transformer was built on.
                    continuation.invokeOnCancellation {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            transformer.cancel()
                        } else {
                            Handler(Looper.getMainLooper()).post { transformer.cancel() }
                        }
                    }
                    // Scales the frames to the plan's height, with the width following the aspect
                    // ratio. Effects takes an empty list of audio processors and this one video
                    // effect.
                    val effect = Presentation.createForHeight(plan.height)
                    val edited = EditedMediaItem.Builder(MediaItem.fromUri(source))
                        .setEffects(Effects(emptyList(), listOf(effect)))
                        .build()
                    // start can throw at once rather than report through onError, so that case
                    // also resumes the waiting coroutine.
                    try {
                        transformer.start(edited, output.absolutePath)
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            } finally {
                // Runs on success, failure and cancellation, so polling never continues after the
                // export has ended.
                progressJob.cancel()
            }
        }
    }

    /**
     * Width and height are stored after the rotation is applied, so they describe the video as
     * displayed. mime is null when the retriever reports none.
     */
    private data class Metadata(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val audio: Boolean,
        val mime: String?,
    )
}
