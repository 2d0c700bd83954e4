/*
 * Downloads the uploaded recording's preview into the cache and plays it, replacing any earlier
 * player.
 */
package com.elvozo.app.nativeapp

import android.media.MediaPlayer
import java.io.File

internal suspend fun NativeMarketingVideoActivity.playPreviewAudio() {
    val recorded = audio ?: throw IllegalStateException("请先上传录音")
    val file = api.downloadToFile(recorded.optString("previewUrl"), File(cacheDir, "marketing-recording"))
    // Nulling right after release means a failed setup below cannot leave an already released
    // player in audioPlayer.
    audioPlayer?.release()
    audioPlayer = null
    val player = MediaPlayer()
    try {
        audioPlayer = player.apply {
            setDataSource(file.path)
            prepare()
            start()
            setOnCompletionListener { status.text = "试听结束，请核对字幕" }
        }
    } catch (e: Exception) {
        // The unused player is released before the error is rethrown.
        player.release()
        throw e
    }
}
