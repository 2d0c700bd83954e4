/*
 * Builds a preview bitmap for an asset file. It tries an image decode first, and for videos falls
 * back to a frame; otherwise it returns null.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File

private suspend fun loadAssetBitmap(file: File, kind: String): Bitmap? =
    BitmapFactory.decodeFile(file.path) ?: if (kind == "video") {
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.path)
                // The time is in microseconds, so this takes the sync frame nearest one second in.
                getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                // Runs even when setDataSource throws, so the retriever is always released.
                release()
            }
        }
    } else {
        null
    }
