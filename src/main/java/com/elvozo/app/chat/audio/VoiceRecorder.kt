/*
 * Records microphone audio into a mono AAC file inside an MPEG-4 container, stored under the app
 * cache and capped at MAX_DURATION_MS. start() builds and starts a MediaRecorder and stamps the
 * start time, after which elapsedMs and amplitude() can be polled. stop() ends the session and
 * either hands back the file with its length in whole seconds or deletes it. The recorder, outFile
 * and valid fields describe one session and are cleared together on stop or on a failed start.
 * When the cap is hit, the recorder only signals through onAutoStop, and stop() still has to be
 * called.
 */
package com.elvozo.app.chat.audio

import android.content.Context
import android.media.MediaRecorder
import com.elvozo.app.chat.ChatLog
import java.io.File

/**
 * 语音录制：MediaRecorder → AAC(m4a)，最长 60s。
 */
class VoiceRecorder(private val ctx: Context) {

    companion object {
        /**
         * Passed to setMaxDuration, so recording halts after 60,000 ms and the info listener
         * fires.
         */
        const val MAX_DURATION_MS = 60_000
    }

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startedAt = 0L
    /**
     * Gates elapsedMs, so readings are 0 before a successful start and after stop.
     */
    private var valid = false

    var onAutoStop: (() -> Unit)? = null

    /** 返回当前累计录制毫秒数 */
    val elapsedMs: Long get() = if (valid) System.currentTimeMillis() - startedAt else 0L

    /** 返回当前振幅 0..32767 */
    fun amplitude(): Int = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }

    /**
     * While a recorder exists, this returns true without starting a second session.
     */
    fun start(): Boolean {
        if (recorder != null) return true
        return try {
            val dir = File(ctx.cacheDir, "chat-voice").apply { mkdirs() }
            val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            // recorder and outFile are assigned before configuration so that, if prepare() or
            // start() throws, release() in the catch frees this recorder and deletes its partial
            // file.
            val r = MediaRecorder().also { recorder = it; outFile = file }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32000)
                setAudioSamplingRate(44100)
                setAudioChannels(1)
                setMaxDuration(MAX_DURATION_MS)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        ChatLog.d("audio:max-duration reached")
                        onAutoStop?.invoke()
                    }
                }
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recorder = r
            outFile = file
            startedAt = System.currentTimeMillis()
            valid = true
            true
        } catch (e: Exception) {
            ChatLog.w("recorder:start failed: ${e.message}")
            release()
            false
        }
    }

    /** 停止并交出文件；若 cancel=true 或时长过短（<1s）返回 null */
    fun stop(cancel: Boolean): Pair<File, Int>? {
        val r = recorder ?: return null
        val file = outFile
        // Read before valid is cleared, since elapsedMs returns 0 afterwards; integer division
        // truncates, so 1999 ms gives 1 s and 999 ms gives 0.
        val durSec = (elapsedMs / 1000).toInt()
        recorder = null
        outFile = null
        valid = false
        try {
            r.stop()
        } catch (e: Exception) {
            ChatLog.w("recorder:stop ${e.message}")
            releaseRecorder(r)
            file?.delete()
            return null
        }
        releaseRecorder(r)
        // The file is kept only when not cancelled and at least one whole second long; otherwise
        // it is deleted and null is returned.
        if (!cancel && durSec >= 1) {
            return file?.let { f -> f to durSec }
        }
        file?.delete()
        return null
    }

    fun isActive(): Boolean = recorder != null

    private fun releaseRecorder(r: MediaRecorder) {
        try { r.release() } catch (_: Exception) {}
    }

    private fun release() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        outFile?.delete(); outFile = null
        valid = false
    }
}
