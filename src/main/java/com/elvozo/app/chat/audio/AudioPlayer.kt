/*
 * Plays one voice message at a time with MediaPlayer, at a chosen speed. While it plays,
 * ChatPlaybackService keeps the app in the foreground so playback goes on with the screen off.
 * onStateChanged reports the local id of the message that started or stopped.
 */
package com.elvozo.app.chat.audio

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import com.elvozo.app.chat.ChatLog
import java.io.File

class AudioPlayer(context: Context) {
    private val ctx = context.applicationContext
    private var player: MediaPlayer? = null
    @Volatile var playingId: Long = 0L
        private set
    var speed: Float = 1f
        private set
    var onStateChanged: ((localId: Long, playing: Boolean) -> Unit)? = null

    fun isPlaying(localId: Long): Boolean = playingId == localId && player != null

    /** Starts [file] for the message [localId]; a message that is already playing is stopped instead. */
    fun toggle(localId: Long, file: File, speed: Float = this.speed) {
        if (isPlaying(localId)) stop() else play(localId, file, speed)
    }

    fun play(localId: Long, file: File, speed: Float = this.speed) {
        stop()
        this.speed = speed
        val next = MediaPlayer()
        try {
            next.setDataSource(file.path)
            next.prepare()
            next.playbackParams = PlaybackParams().setSpeed(speed)
            next.setOnCompletionListener { stop() }
            next.start()
        } catch (e: Exception) {
            ChatLog.w("audio:play failed ${e.message}")
            next.release()
            return
        }
        player = next
        playingId = localId
        ChatPlaybackService.start(ctx)
        onStateChanged?.invoke(localId, true)
    }

    fun setSpeed(value: Float) {
        speed = value
        player?.let { runCatching { it.playbackParams = PlaybackParams().setSpeed(value) } }
    }

    fun stop() {
        val current = player ?: return
        val id = playingId
        player = null
        playingId = 0L
        runCatching { current.stop() }
        current.release()
        ChatPlaybackService.stop(ctx)
        onStateChanged?.invoke(id, false)
    }
}
