/*
 * Plays a downloaded cloud speech file, but only if no newer generation has replaced it. It first
 * stops local speech and frees the previous player and file.
 */
package com.elvozo.app.chat.ui

import android.media.MediaPlayer
import kotlin.jvm.internal.Ref

private fun NativeAiActivity.startCloudPlayback(
    generation: Long,
    file:
    java.io.File,
    pending:
    Ref.ObjectRef<java.io.File?>,
    onStarted:
    () -> Unit,
    onDone:
    () -> Unit,
    onFail:
    () -> Unit
) {
    // A newer playback request has superseded this one.
    if (generation != cloudGeneration) return
    speaker?.stop()
    speechIds.clear()
    cloudPlayer?.release()
    cloudFile?.delete()
    cloudFile =
        file
    // Clears pending so the file is tracked only through cloudFile from here on.
    pending.element =
        null
    cloudPlayer =
        MediaPlayer()
    cloudPlayer!!.apply {
            setDataSource(file.absolutePath)
            // Callbacks from a superseded generation do nothing. On completion, onDone fires only
            // when the queue is empty; otherwise playback moves to the next queued item.
            setOnCompletionListener { if (generation==cloudGeneration) { cloudPlayer?.release(); cloudPlayer=null; cloudFile=null; file.delete(); cloudBusy=false; speaking=cloudQueue.isNotEmpty(); if (cloudQueue.isEmpty()){ if(manualId != null && manualMessage != null) finishManualPlayback(); onDone() }; if (cloudQueue.isNotEmpty()) drainCloudQueue() } }
            setOnErrorListener { _, _, _ -> if (generation==cloudGeneration){ cloudStop(); speaking=false; showStatus("所选声音播放失败，请重新试听"); onFail() }; true }
            // prepare() runs synchronously, so onStarted is not reached if it throws.
            prepare()
            start()
        }
    onStarted()
}
