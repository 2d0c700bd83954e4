/*
 * Renders each export slice of a long chart to a bitmap, encodes and stores it on the IO
 * dispatcher, then shares all resulting URIs at once as image/png through a chooser. Any failure
 * shows a toast instead of sharing, while coroutine cancellation is passed through.
 */
package com.elvozo.app.nativeapp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun NativeChartActivity.exportLongChart(slices: List<NativeChartExportSlice>, chartView: View) {
    try {
        val uris = ArrayList<Uri>()
        slices.forEachIndexed { index, slice ->
            val bitmap = renderExportSlice(chartView, slice)
            try {
                val bytes = withContext(Dispatchers.IO) { sliceBytes(bitmap) }
                val uri = withContext(Dispatchers.IO) { sliceUri(bytes, index) }
                uris.add(uri)
            } finally {
                // Recycling in finally frees each slice bitmap even when encoding or URI creation
                // fails, so at most one slice bitmap is held at a time.
                bitmap.recycle()
            }
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/png"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "分享完整长图"))
        Toast.makeText(this, "完整长图已分片分享（${uris.size}片）", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(this, "完整长图操作失败：${error.message ?: "未知错误"}", Toast.LENGTH_SHORT).show()
    }
}
