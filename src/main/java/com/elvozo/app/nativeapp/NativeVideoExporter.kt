/*
 * Turns a list of encoded still images into an MP4 with a generated stereo tone track and returns
 * the file's bytes. encode decodes each image and draws it repeatedly onto the H.264 encoder's
 * input surface. Meanwhile it feeds generated PCM into an AAC encoder, always filled up to the
 * time of the frame about to be drawn, and drains both encoders into an in-memory sample list.
 * Muxer tracks are added as each encoder reports its output format. Only after both encoders reach
 * end of stream are the samples sorted and written, and every codec, surface, bitmap and the
 * temporary file are released on all exit paths.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

internal class NativeVideoExporter(private val context: Context) {
    /**
     * Each image stays on screen for about frameSeconds, and the audio lasts frames.size ×
     * frameSeconds seconds; the argument checks run before any file or codec is created.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun encode(frames: List<ByteArray>, music: NativeVideoMusic, frameSeconds: Double, frameRate: Int = VIDEO_FRAME_RATE): ByteArray {
        require(frames.size in 6..24) { "视频需要6至24张完整票面画面" }
        require(frameSeconds in 0.2..1.5) { "视频速度参数无效" }
        val output = File.createTempFile("elvozo-video-", ".mp4", context.cacheDir)
        val video: MediaCodec = MediaCodec.createEncoderByType(VIDEO_MIME)
        val audio: MediaCodec = MediaCodec.createEncoderByType(AUDIO_MIME)
        var surface: Surface? = null
        var muxer: MediaMuxer? = null
        var bitmap: Bitmap? = null
        var videoTrack = -1
        var audioTrack = -1
        var videoFormat: MediaFormat? = null
        var audioFormat: MediaFormat? = null
        // Canvas frames carry system-clock timestamps; video times are kept relative to the first frame.
        var videoStartUs = -1L
        // Output is buffered here instead of being written at once, because the muxer can only
        // start after both tracks have been added.
        val samples = mutableListOf<EncodedSample>()

        // Collects finished encoder output and registers muxer tracks; returns true once end of stream was seen.
        @Throws(InterruptedException::class)
        fun drain(codec: MediaCodec, video: Boolean, timeoutUs: Long, waitForEnd: Boolean): Boolean {
            while (true) {
                val info = MediaCodec.BufferInfo()
                val index = codec.dequeueOutputBuffer(info, timeoutUs)
                when {
                    // With waitForEnd the loop polls every 2 ms until end of stream; otherwise an
                    // empty queue ends the call at once, returning false.
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!waitForEnd) return false else Thread.sleep(2)
                    // Each encoder must report its format exactly once; that format gives the
                    // track and carries the codec config data.
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (video) {
                        check(videoFormat == null) { "视频输出格式重复变化" }
                        val format = codec.outputFormat
                        videoFormat = format
                        videoTrack = muxer!!.addTrack(format)
                    } else {
                        check(audioFormat == null) { "音频输出格式重复变化" }
                        val format = codec.outputFormat
                        audioFormat = format
                        audioTrack = muxer!!.addTrack(format)
                    }
                    index >= 0 -> {
                        val buffer = codec.getOutputBuffer(index)
                        // Config buffers are skipped because the muxer takes that data from the
                        // track format; empty buffers are dropped as well.
                        val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (buffer != null && info.size > 0 && !isConfig) {
                            if (video && videoStartUs < 0) videoStartUs = info.presentationTimeUs
                            val timeUs = if (video) info.presentationTimeUs - videoStartUs else info.presentationTimeUs
                            // The bytes are copied because the buffer goes back to the codec on
                            // the next lines.
                            samples += EncodedSample(video, timeUs, info.flags, buffer.copyBytes(info.offset, info.size))
                        }
                        val done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(index, false)
                        if (done) return true
                    }
                }
            }
        }

        try {
            video.configure(videoFormat(frameRate), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            surface = video.createInputSurface()
            audio.configure(audioFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            video.start()
            audio.start()
            // For example, 10 images at 0.5 s give 10 × 0.5 × 44100 = 220500 stereo sample frames.
            val totalAudioSamples = (frames.size * frameSeconds * AUDIO_SAMPLE_RATE).roundToInt().coerceAtLeast(1)
            var writtenAudioSamples = 0
            // At 15 fps this is 1000 / 15 = 66 ms, the real-time gap left between drawn frames.
            val frameDelayMs = (1000L / frameRate).coerceAtLeast(1L)
            // For example, 15 × 0.5 = 7.5, which rounds to 8 draws of the same image.
            val subFramesPerImage = (frameRate * frameSeconds).roundToInt().coerceAtLeast(1)
            frames.forEachIndexed { frameIndex, image ->
                bitmap?.recycle()
                bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(image)) ?: throw IllegalStateException("视频画面解码失败")
                repeat(subFramesPerImage) {
                    // Keep audio input ahead of the frame that is about to be drawn.
                    val targetAudioSamples = min(totalAudioSamples, ((frameIndex * subFramesPerImage) + it + 1) * AUDIO_SAMPLE_RATE / frameRate)
                    while (writtenAudioSamples < targetAudioSamples) {
                        val count = min(AUDIO_CHUNK_SAMPLES, targetAudioSamples - writtenAudioSamples)
                        val written = queueAudio(audio, music, writtenAudioSamples, count, totalAudioSamples)
                        // A zero return means no input buffer was free, so audio output is drained
                        // for up to 10 ms to let the encoder free one before the retry.
                        if (written == 0) drain(audio, false, 10_000, false) else writtenAudioSamples += written
                    }
                    drawFrame(surface!!, bitmap!!)
                    // Zero-timeout drains keep output flowing between frames without blocking the
                    // drawing loop.
                    drain(video, true, 0, false)
                    drain(audio, false, 0, false)
                    Thread.sleep(frameDelayMs)
                }
            }
            bitmap?.recycle(); bitmap = null
            // Rounding of the repeat count can leave the audio short of the total after the last
            // frame; this loop tops it up.
            while (writtenAudioSamples < totalAudioSamples) {
                val written = queueAudio(audio, music, writtenAudioSamples, min(AUDIO_CHUNK_SAMPLES, totalAudioSamples - writtenAudioSamples), totalAudioSamples)
                if (written == 0) drain(audio, false, 10_000, false) else writtenAudioSamples += written
            }
            queueAudioEnd(audio, writtenAudioSamples)
            // Audio is ended and drained completely before the video end of stream is signalled.
            drain(audio, false, 10_000, true)
            video.signalEndOfInputStream()
            drain(video, true, 10_000, true)
            // Both encoders must have reported a format, or no track exists to write to.
            check(videoTrack >= 0 && audioTrack >= 0) { "视频或音频编码器没有完整输出" }
            muxer.start()
            // Sorted by timestamp, with audio first on ties (key 0 before 1), so the tracks are
            // interleaved in time order.
            samples.sortedWith(compareBy<EncodedSample> { it.presentationTimeUs }.thenBy { if (it.isVideo) 1 else 0 }).forEach { sample ->
                val track = if (sample.isVideo) videoTrack else audioTrack
                val bytes = ByteBuffer.wrap(sample.bytes)
                muxer.writeSampleData(track, bytes, MediaCodec.BufferInfo().apply { offset = 0; size = sample.bytes.size; presentationTimeUs = sample.presentationTimeUs; flags = sample.flags })
            }
            muxer.stop()
            // The bytes are read here because the finally block deletes the file.
            return output.readBytes().also { check(it.isNotEmpty()) { "视频文件为空" } }
        } finally {
            bitmap?.recycle()
            runCatching { surface?.release() }
            runCatching { video.stop() }; runCatching { video.release() }
            runCatching { audio.stop() }; runCatching { audio.release() }
            runCatching { muxer?.release() }
            runCatching { output.delete() }
        }
    }

    /**
     * Fills one input buffer with up to sampleCount generated frames starting at offset and
     * returns how many it wrote, or 0 when no buffer frees within 10 ms. Each stereo 16-bit frame
     * takes 4 bytes, so the buffer's remaining space also caps the count.
     */
    private fun queueAudio(audio: MediaCodec, music: NativeVideoMusic, offset: Int, sampleCount: Int, totalSamples: Int): Int {
        val inputIndex = audio.dequeueInputBuffer(10_000)
        if (inputIndex < 0) return 0
        val input = audio.getInputBuffer(inputIndex) ?: return 0
        input.clear()
        input.order(ByteOrder.LITTLE_ENDIAN)
        val written = min(sampleCount, input.remaining() / 4)
        repeat(written) {
            val sampleIndex = offset + it
            val second = sampleIndex.toDouble() / AUDIO_SAMPLE_RATE
            val progress = sampleIndex.toDouble() / totalSamples.coerceAtLeast(1)
            // Fades in over the first 7938 samples (0.18 s at 44100 Hz) and out over the last 18%
            // of the total; for example, at progress 0.91 the fade-out factor is 0.09 / 0.18 =
            // 0.5.
            val envelope = minOf(1.0, sampleIndex.toDouble() / 7_938.0) * minOf(1.0, (1.0 - progress) / 0.18)
            // During the first 0.14 s of every half second an 82 Hz tone is added.
            val click = if (second % 0.5 < 0.14) sin(PI * 2.0 * 82.0 * second) * 0.10 else 0.0
            val value = ((sin(PI * 2.0 * music.baseHz * second) * 0.10 + sin(PI * 2.0 * music.highHz * second) * 0.055 + click) * envelope).coerceIn(-1.0, 1.0)
            val pcm = (value * Short.MAX_VALUE).roundToInt().toShort()
            // The same value goes to both channels, little-endian.
            repeat(AUDIO_CHANNELS) { input.putShort(pcm) }
        }
        // Timestamp in microseconds from the sample offset; for example, offset 44100 gives
        // 1000000 µs.
        audio.queueInputBuffer(inputIndex, 0, written * 4, offset * 1_000_000L / AUDIO_SAMPLE_RATE, 0)
        return written
    }

    // Waits for a free input buffer and queues the audio end-of-stream marker.
    private fun queueAudioEnd(audio: MediaCodec, presentationSample: Int) {
        var inputIndex: Int
        do {
            inputIndex = audio.dequeueInputBuffer(10_000)
        } while (inputIndex < 0)
        // The end marker carries the time just after the last written sample.
        audio.queueInputBuffer(inputIndex, 0, 0, presentationSample * 1_000_000L / AUDIO_SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    /**
     * Scales the image to cover the whole 720×1280 frame while keeping its aspect ratio, centred,
     * so any overflow is cropped. For example, a 1000×1000 image scales by max(0.72, 1.28) = 1.28
     * to 1280×1280 and is drawn from x = −280.
     */
    private fun drawFrame(surface: Surface, source: Bitmap) {
        val canvas: Canvas = surface.lockCanvas(null)
        try {
            canvas.drawColor(Color.BLACK)
            val scale = max(VIDEO_WIDTH.toFloat() / source.width, VIDEO_HEIGHT.toFloat() / source.height)
            val drawWidth = source.width * scale; val drawHeight = source.height * scale
            canvas.drawBitmap(source, null, RectF((VIDEO_WIDTH - drawWidth) / 2f, (VIDEO_HEIGHT - drawHeight) / 2f, (VIDEO_WIDTH + drawWidth) / 2f, (VIDEO_HEIGHT + drawHeight) / 2f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } finally { surface.unlockCanvasAndPost(canvas) }
    }

    /**
     * duplicate has its own position and limit, so the codec's buffer state stays unchanged while
     * size bytes are copied from offset.
     */
    private fun ByteBuffer.copyBytes(offset: Int, size: Int): ByteArray {
        val copy = duplicate(); copy.position(offset); copy.limit(offset + size)
        return ByteArray(size).also { copy.get(it) }
    }

    /**
     * The encoder takes its input from a surface and emits a key frame every second.
     */
    private fun videoFormat(frameRate: Int): MediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME, VIDEO_WIDTH, VIDEO_HEIGHT).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE)
        setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }

    private fun audioFormat(): MediaFormat = MediaFormat.createAudioFormat(AUDIO_MIME, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS).apply {
        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE)
        // 4096 bytes holds 1024 stereo 16-bit frames, the AUDIO_CHUNK_SAMPLES size.
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
    }

    /**
     * One encoded buffer held until muxing; isVideo selects the track, and flags keep markers such
     * as key frames.
     */
    private data class EncodedSample(val isVideo: Boolean, val presentationTimeUs: Long, val flags: Int, val bytes: ByteArray)

    companion object {
        private const val VIDEO_MIME = "video/avc"
        private const val AUDIO_MIME = "audio/mp4a-latm"
        private const val VIDEO_WIDTH = 720
        private const val VIDEO_HEIGHT = 1280
        private const val VIDEO_FRAME_RATE = 15
        private const val VIDEO_BIT_RATE = 2_000_000
        private const val AUDIO_SAMPLE_RATE = 44_100
        private const val AUDIO_CHANNELS = 2
        private const val AUDIO_BIT_RATE = 128_000
        private const val AUDIO_CHUNK_SAMPLES = 1_024
        private const val COLOR_FORMAT_SURFACE = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        private const val AAC_PROFILE_LC = MediaCodecInfo.CodecProfileLevel.AACObjectLC
    }
}
