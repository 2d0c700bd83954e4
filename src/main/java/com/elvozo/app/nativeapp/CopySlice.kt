/*
 * Renders one chosen slice of a chart view, encodes and saves it on the IO dispatcher, and offers
 * the saved URI through the image clipboard; any exception other than cancellation ends in a long
 * toast.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Toast
import com.elvozo.app.ImageClipboard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeChartActivity.copySlice(
    sliceView: View,
    slices: List<NativeChartExportSlice>,
    index: Int
) {
    try {
        // An index outside slices throws here and is reported by the toast below.
        val bitmap = renderExportSlice(sliceView, slices[index])
        // The bitmap is released even when encoding fails.
        val bytes = try {
            withContext(Dispatchers.IO) { encodeChartPng(bitmap) }
        } finally {
            bitmap.recycle()
        }
        val uri = withContext(Dispatchers.IO) { writeClipboardChartUri(bytes) }
        ImageClipboard.copyAndOffer(
            this,
            uri,
            "同屏本页第${index + 1}段"
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "复制失败：${error.message}", Toast.LENGTH_LONG).show()
    }
}
