/*
 * Exports the trend chart as PNG images according to a mode string. "full" saves every slice to
 * the downloads folder, "copyFull" and "shareFull" collect slice URIs and hand them to the image
 * actions helper, and any other mode exports only the visible viewport. Errors other than
 * cancellation become a notice, and the finally block always clears the exporting flag, hides the
 * busy view and re-enables the chart.
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun NativeDesktopTrendActivity.exportTrend(mode: String, exportGame: String) {
    try {
        if (mode == "full") {
            val startedAt = System.currentTimeMillis()
            // Each slice is saved to the downloads folder; the result is the number of saved images.
            val exported = chart.exportSlices { slice, index ->
                saveExportSlice(exportGame, startedAt, slice, index)
            }
            notice("完整图表已保存到下载目录，共${exported}张")
        } else if (mode in setOf("copyFull", "shareFull")) {
            val uris = ArrayList<Uri>()
            // All slices get the same start time, so one export's files share it.
            val startedAt = System.currentTimeMillis()
            chart.exportSlices { slice, index ->
                uris += createExportSliceUri(exportGame, startedAt, slice, index)
            }
            NativeChartImageActions.deliver(this, uris, mode == "copyFull", "完整走势图")
        } else {
            val bitmap = chart.exportViewport()
            // The finally block recycles the bitmap even when writing the URI throws.
            val uri = try {
                withContext(Dispatchers.IO) { exportUri(mode, bitmap) }
            } finally {
                bitmap.recycle()
            }
            if (mode == "copy") {
                getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
                    ClipData.newUri(contentResolver, "走势图", uri)
                )
                notice("图片已复制")
            } else {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    clipData = ClipData.newUri(contentResolver, "走势图", uri)
                    // Without this grant the receiving app cannot read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(intent, "分享走势图"))
            }
        }
    } catch (error: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as an export failure.
        throw error
    } catch (error: Exception) {
        notice("图表导出失败：${error.message}")
    } finally {
        // These resets run on success, failure and cancellation alike.
        exporting = false
        busy.visibility = View.GONE
        chart.isEnabled = true
    }
}
