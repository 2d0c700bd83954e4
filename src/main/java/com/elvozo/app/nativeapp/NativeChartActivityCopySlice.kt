/*
 * Copies one rendered slice of a chart view to the clipboard as a PNG: the bitmap is encoded on
 * the IO dispatcher, written through ShareFileProvider to get a content URI, and that URI becomes
 * the primary clip.
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.view.View
import android.widget.Toast

import com.elvozo.app.ShareFileProvider

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun NativeChartActivity.copySlice(
    view: View,
    slices: List<NativeChartExportSlice>,
    index: Int
) {
    try {
        val bitmap = renderExportSlice(view, slices[index])
        val bytes = try {
            withContext(Dispatchers.IO) { encodePng(bitmap) }
        } finally {
            // Runs even if encoding throws, so the bitmap is freed before any file write.
            bitmap.recycle()
        }
        val uri = withContext(Dispatchers.IO) { ShareFileProvider.writeClipboardImage(this@copySlice, bytes) }
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newUri(contentResolver, "同屏本页第${index + 1}段", uri))
        Toast.makeText(this, "已复制本页第${index + 1}/${slices.size}段", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        // Rethrown so a cancelled coroutine is not shown to the user as a copy failure.
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "复制失败：${error.message}", Toast.LENGTH_LONG).show()
    }
}
