/*
 * Encodes the bitmap as PNG bytes and stores them through ShareFileProvider, as a clipboard image
 * for mode "copy" or as a timestamp-named share file otherwise.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.net.Uri
import com.elvozo.app.ShareFileProvider
import java.io.ByteArrayOutputStream

internal class NativeDesktopGraphicExportUri(
    private val mode: String,
    private val activity: NativeDesktopGraphicActivity,
    private val bitmap: Bitmap
) {
    fun export(): Uri {
        val bytes = ByteArrayOutputStream().use {
            // check throws if compression fails, and NativeDesktopGraphicExport catches that and
            // reports it as an export failure.
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
            it.toByteArray()
        }
        return if (mode == "copy") ShareFileProvider.writeClipboardImage(activity, bytes) else ShareFileProvider.writeShareFile(activity, bytes, "图形-${System.currentTimeMillis()}.png")
    }
}
