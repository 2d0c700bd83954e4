/*
 * Writes text as UTF-8 to a content URI, closing the stream afterwards.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

private suspend fun NativeRotationMatrixActivity.writeExportFile(uri: Uri, text: String) {
    contentResolver.openOutputStream(uri).use { stream ->
        checkNotNull(stream) { "无法打开导出文件" }
        stream.write(text.toByteArray(Charsets.UTF_8))
    }
}
