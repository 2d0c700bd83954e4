/*
 * Turns a file into a base64 data URL; only a png extension gets image/png.
 */
package com.elvozo.app.chat.ui

import android.util.Base64
import java.io.File

private fun imageDataUrl(file: File): String {
    val mime = if (file.extension == "png") "image/png" else "image/jpeg"
    return "data:$mime;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
