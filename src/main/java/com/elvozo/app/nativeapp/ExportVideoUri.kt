/*
 * Turns the frames and music into MP4 bytes with NativeVideoExporter, then writes them as a share
 * file and returns its Uri.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal suspend fun NativeVideoPickerActivity.exportVideoUri(
    frames: List<ByteArray>,
    music: NativeVideoMusic,
    frameSeconds: Double,
): Uri {
    val mp4 = NativeVideoExporter(this).encode(frames, music, frameSeconds)
    // The file name is built from the ticket's game name and period.
    return ShareFileProvider.writeShareFile(
        this, mp4, "${ticket.gameName}-${ticket.period}期-视频选号.mp4",
    )
}
