/*
 * Decodes a recording's first audio track with MediaExtractor and MediaCodec to find its loudest
 * 16-bit sample. It returns that peak with the MIME type, duration and file size. The extractor
 * feeds compressed samples into the decoder, and each decoded buffer is scanned until the decoder
 * signals end of stream. Every failure surfaces as IllegalArgumentException, and the codec and
 * extractor are always released.
 */
package com.elvozo.app.nativeapp

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.Buffer
import java.nio.ByteOrder
import kotlin.math.abs

internal object NativeAudioAnalyzer {
    // Only the first 20 seconds of a recording are decoded.
    private const val MAX_DECODE_US = 20_000_000L

    fun analyze(file: File, mimeHint: String): NativeAudioProbe {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(file.path)
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/")
            } ?: throw IllegalArgumentException("录音中没有可解码音轨")
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: mimeHint
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            extractor.selectTrack(trackIndex)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var peak = 0
            var inputDone = false
            // Decoding stops at the track duration or 20 seconds, whichever is smaller: 8 s gives
            // 8,000,000 µs, while 45 s or an unknown duration of 0 gives 20,000,000 µs.
            val maxDecodeUs = minOf(durationUs.takeIf { it > 0L } ?: MAX_DECODE_US, MAX_DECODE_US)
            while (true) {
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(10_000L)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex) ?: error("音频解码输入不可用")
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // At the limit, input is closed with an empty end-of-stream buffer, so the
                        // decoder drains and later emits the end-of-stream output that breaks the
                        // loop.
                        if (sampleSize < 0 || extractor.sampleTime > maxDecodeUs) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outputIndex = codec.dequeueOutputBuffer(info, 10_000L)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outputIndex >= 0) {
                        val output = codec.getOutputBuffer(outputIndex)
                        if (output != null) {
                            output.order(ByteOrder.LITTLE_ENDIAN)
                            (output as Buffer).position(info.offset)
                            val end = info.offset + info.size
                            (output as Buffer).limit(end)
                            // Reads little-endian 16-bit samples while at least two bytes remain;
                            // abs is taken on the Int, so -32768 counts as 32768.
                            while (output.position() + 1 < end) peak = maxOf(peak, abs(output.getShort().toInt()))
                        }
                        val done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (done) break
                    }
                }
            }
            // Duration covers the whole track, not just the decoded part, and a non-blank caller
            // hint takes precedence over the track's MIME type.
            NativeAudioProbe(
                mime = mimeHint.ifBlank { mime },
                durationMs = durationUs / 1000L,
                bytes = file.length(),
                peakAmplitude = peak,
            )
        } catch (error: IllegalArgumentException) {
            // Rethrown unchanged so the missing-track message is kept; every other failure,
            // including error() calls, is wrapped below.
            throw error
        } catch (error: Exception) {
            throw IllegalArgumentException("录音无法解码，请重新录制或选择其他文件", error)
        } finally {
            // Each release is guarded separately, so one failure, such as stopping a codec that
            // never started, does not skip the rest.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }
}
