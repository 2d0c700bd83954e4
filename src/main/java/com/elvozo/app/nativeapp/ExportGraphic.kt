/*
 * Renders either the single graphic or the five-image strip and writes it on the IO dispatcher. It
 * then copies the result or opens a share chooser, and always restores the activity's idle state
 * at the end.
 */
package com.elvozo.app.nativeapp

import android.content.ClipData
import android.content.Intent
import android.view.View
import com.elvozo.app.ImageClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun exportGraphic(activity: NativeDesktopGraphicActivity, all: Boolean, mode: String) {
  try {
    val title = if (all) "五图长图" else "概率关系图"
    val bitmap = if (all) activity.graphic.exportFive() else activity.graphic.exportImage()
    // The bitmap is recycled in finally whether or not writing succeeds; only the Uri is used
    // after this.
    val uri = try { withContext(Dispatchers.IO) { exportUri(activity, all, mode, bitmap) } } finally { bitmap.recycle() }
    if (mode == "copy") ImageClipboard.copyAndOffer(activity, uri, title) else {
      val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The ClipData and the read grant let the receiving app open the content Uri.
        clipData = ClipData.newUri(activity.contentResolver, "图形", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivity(Intent.createChooser(intent, "分享图形"))
    }
  } catch (cancelled: CancellationException) {
    throw cancelled
  } catch (exception: Exception) {
    activity.notice("图形导出失败：${exception.message}")
  } finally {
    activity.exporting = false
    activity.graphic.isEnabled = true
    activity.busy.visibility = View.GONE
    activity.updateTitle()
  }
}
