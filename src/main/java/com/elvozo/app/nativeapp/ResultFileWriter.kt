/*
 * Writes the given text as UTF-8 bytes to a content URI through the activity's content resolver.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

internal class ResultFileWriter(
    private val activity: NativeRotationMatrixActivity,
    private val uri: Uri,
    private val text: String,
) {
    fun write() {
        // use closes the stream even when the write throws.
        activity.contentResolver.openOutputStream(uri).use { output ->
            if (output == null) throw IllegalStateException("无法打开导出文件")
            output.write(text.toByteArray(Charsets.UTF_8))
        }
    }
}
