/*
 * Clears all cloud playback state for the current generation: releases the player, deletes its
 * file, empties the queue and flags, shows a status, then calls onFail.
 */
package com.elvozo.app.chat.ui

private suspend fun NativeAiActivity.resetCloudPlayback(generation: Long, onFail: () -> Unit) {
    // A newer playback request has started; leave its state alone.
    if (generation != cloudGeneration) return
    cloudPlayer?.release()
    cloudPlayer = null
    cloudFile?.delete()
    cloudFile = null
    cloudBusy = false
    cloudAvailable = false
    cloudQueue.clear()
    speaking = false
    previewReset?.run()
    showStatus("所选声音暂不可用，请重新试听（未切换其他声音）")
    onFail()
}
