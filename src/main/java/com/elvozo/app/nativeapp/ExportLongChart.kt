/*
 * Renders each slice in order, encodes and saves it on the IO dispatcher, then offers all saved
 * URIs in one multi-image share chooser; any exception other than cancellation skips the chooser
 * and shows a short toast.
 */
package com.elvozo.app.nativeapp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeChartActivity.exportLongChart(
    slices: List<NativeChartExportSlice>,
    chartView: View
) {
    try {
        val uris = arrayListOf<Uri>()
        // Each bitmap is recycled before the next slice renders, so only one is alive at a time.
        slices.forEachIndexed { index, slice ->
            val bitmap = renderExportSlice(chartView, slice)
            // The bitmap is released whether or not the slice could be saved.
            try {
                uris += withContext(Dispatchers.IO) { saveLongChart(bitmap, index) }
            } finally {
                bitmap.recycle()
            }
        }
        // An empty slices list still reaches the chooser with no streams, and the toast then
        // reports zero.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/png"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "分享完整长图"))
        Toast.makeText(this, "完整长图已分片分享（${uris.size}片）", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "完整长图操作失败：${error.message ?: "未知错误"}", Toast.LENGTH_SHORT).show()
    }
}
