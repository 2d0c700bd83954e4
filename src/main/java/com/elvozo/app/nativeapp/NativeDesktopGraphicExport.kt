/*
 * Renders the graphic to a bitmap, writes it as a PNG on the IO dispatcher, then puts the Uri on
 * the clipboard for mode "copy" or shares it for any other mode. In every case, finish restores
 * the activity's idle state.
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeDesktopGraphicExport(
    private val all: Boolean,
    private val activity: NativeDesktopGraphicActivity,
    private val mode: String
) {
    suspend fun run() {
        try {
            val bitmap = if (all) activity.graphic.exportFive() else activity.graphic.exportImage()
            val uri = try {
                withContext(Dispatchers.IO) { NativeDesktopGraphicExportUri(mode, activity, bitmap).export() }
            } finally {
                // The bitmap is recycled whether or not the write succeeds, so only the Uri is
                // used after this point.
                bitmap.recycle()
            }
            if (mode == "copy") {
                activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newUri(activity.contentResolver, "图形", uri))
                activity.notice(if (all) "五图已复制" else "图片已复制")
            } else {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    clipData = ClipData.newUri(activity.contentResolver, "图形", uri)
                    // Lets the receiving app read the content Uri, and the clipData copy carries
                    // that grant to the app picked in the chooser.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(send, "分享图形"))
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it reaches the coroutine instead of showing a failure
            // notice.
            throw cancelled
        } catch (error: Exception) {
            activity.notice("图形导出失败：${error.message}")
        } finally {
            finish()
        }
    }

    /**
     * Runs from finally, so the busy state clears after success, failure or cancellation.
     */
    private fun finish() {
        activity.exporting = false
        activity.graphic.isEnabled = true
        activity.busy.visibility = View.GONE
    }
}
