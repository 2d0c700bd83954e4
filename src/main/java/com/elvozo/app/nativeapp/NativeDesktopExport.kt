/*
 * Copies or shares one rendered graphic of the desktop graphic screen as a PNG. Each call writes
 * the file off the main thread, recycles the bitmap, and returns true once the image is handed
 * over; a failure throws.
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import com.elvozo.app.ImageClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object NativeDesktopExport {
    suspend fun share(activity: NativeDesktopGraphicActivity, bitmap: Bitmap): Boolean {
        val uri = write("share", activity, bitmap)
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newUri(activity.contentResolver, "图形", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "分享图形"))
        return true
    }

    suspend fun copy(activity: NativeDesktopGraphicActivity, bitmap: Bitmap): Boolean {
        val uri = write("copy", activity, bitmap)
        withContext(Dispatchers.IO) { ImageClipboard.copyAndOffer(activity, uri, "图形") }
        return true
    }

    private suspend fun write(mode: String, activity: NativeDesktopGraphicActivity, bitmap: Bitmap) =
        try {
            withContext(Dispatchers.IO) { NativeDesktopGraphicExportUri(mode, activity, bitmap).export() }
        } finally {
            bitmap.recycle()
        }
}
