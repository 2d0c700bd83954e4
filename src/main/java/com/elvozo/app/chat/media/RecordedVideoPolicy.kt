/*
 * Decides whether a recorded chat video must be re-encoded, and if so builds a Plan of even
 * dimensions and bitrates aimed at TARGET_BYTES. lower() derives a smaller fallback Plan from an
 * earlier one, and verify() checks a re-encoded result's size, duration and audio against the
 * source.
 */
package com.elvozo.app.chat.media

import kotlin.math.abs
import kotlin.math.roundToInt

internal object RecordedVideoPolicy {
    const val MAX_CAPTURE_SECONDS = 60
    const val COMPRESS_THRESHOLD_BYTES = 20L * 1024 * 1024
    const val TARGET_BYTES = 19L * 1024 * 1024

    private const val MUX_RESERVE_BYTES = 1024L * 1024
    private const val HD_LONG_EDGE = 1920
    private const val SD_LONG_EDGE = 1280
    private const val LOWER_LONG_EDGE = 960
    private const val MIN_VIDEO_BITRATE = 1_200_000
    private const val MAX_VIDEO_BITRATE = 8_000_000
    private const val AUDIO_BITRATE = 96_000
    private const val LOWER_AUDIO_BITRATE = 64_000
    private const val HD_MAX_DURATION_MS = 30_000L

    data class Plan(
        val width: Int,
        val height: Int,
        val videoBitrate: Int,
        val audioBitrate: Int
    )

    /**
     * True for a size of zero or less, above 20 MiB, or any MIME other than MP4, including null.
     */
    fun needsCompression(bytes: Long, mime: String?): Boolean =
        bytes !in 1..COMPRESS_THRESHOLD_BYTES ||
            !mime.equals("video/mp4", ignoreCase = true)

    fun plan(durationMs: Long, width: Int, height: Int): Plan {
        /**
         * Allows 500 ms over the 60 s limit, so 60,500 ms passes.
         */
        require(durationMs in 1..MAX_CAPTURE_SECONDS * 1_000L + 500L) {
            "聊天视频最长60秒，请先裁剪后再发送"
        }
        require(width > 0 && height > 0) { "视频画面信息无效，请重新选择" }
        val longEdge = if (durationMs <= HD_MAX_DURATION_MS) HD_LONG_EDGE else SD_LONG_EDGE
        val scale = minOf(1.0, longEdge.toDouble() / maxOf(width, height))
        /**
         * Scale is capped at 1, so frames are never enlarged; results round down to even, minimum
         * 2. At 45 s, 1080x1920 scales by 0.667 to 720x1280.
         */
        fun even(value: Int) = (maxOf(2, (value * scale).roundToInt()) / 2) * 2
        val availableVideo = TARGET_BYTES - MUX_RESERVE_BYTES
        // 90% of the byte budget, expressed in bits
        val availableBits = (availableVideo * 8 * 0.9).toLong()
        /**
         * 18 MiB gives 135,895,449 bits; at 60,000 ms that is 2,264,924 bps, leaving 2,168,924 for
         * video after audio. At 10 s, the result is clamped to 8,000,000.
         */
        val totalBitrate = 1_000L * availableBits / durationMs
        val videoBitrate = (totalBitrate - AUDIO_BITRATE)
            .coerceIn(MIN_VIDEO_BITRATE.toLong(), MAX_VIDEO_BITRATE.toLong()).toInt()
        return Plan(even(width), even(height), videoBitrate, AUDIO_BITRATE)
    }

    fun verify(
        sourceDurationMs: Long,
        resultDurationMs: Long,
        bytes: Long,
        sourceAudio: Boolean,
        resultAudio: Boolean
    ) {
        // Allows up to 100 MiB and a 300 ms duration drift; missing audio fails only when the
        // source had audio.
        require(bytes in 1..100L * 1024 * 1024) { "视频处理后的大小超出发送限制，请缩短后重试" }
        require(resultDurationMs > 0 && abs(sourceDurationMs - resultDurationMs) <= 300L) {
            "视频处理后的时长不完整，尚未发送，请重试"
        }
        require(!sourceAudio || resultAudio) { "视频处理后声音丢失，尚未发送，请重试" }
    }

    fun lower(plan: Plan): Plan {
        val longEdge = maxOf(plan.width, plan.height)
        // A long edge of 1280 or less shrinks to 960, a larger one to 1280. Video bitrate drops to
        // two-thirds with a 1.2 Mbps floor, for example from 2,168,924 to 1,445,949, and audio
        // drops to 64 kbps.
        val limit = if (longEdge <= 1_280) LOWER_LONG_EDGE else SD_LONG_EDGE
        val scale = minOf(1.0, limit.toDouble() / longEdge)
        fun even(value: Int) = (maxOf(2, (value * scale).roundToInt()) / 2) * 2
        return Plan(
            width = even(plan.width),
            height = even(plan.height),
            videoBitrate = (plan.videoBitrate * 2 / 3).coerceAtLeast(MIN_VIDEO_BITRATE),
            audioBitrate = LOWER_AUDIO_BITRATE
        )
    }
}
