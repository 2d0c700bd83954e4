/*
 * Encodes a chart bitmap on Dispatchers.IO, then either offers it through a share chooser or
 * copies it to the clipboard, optionally saving a PNG to the album first. The bitmap is recycled
 * in finally on every path, so callers must not draw or reuse it after this call.
 */
package com.elvozo.app.nativeapp

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import com.elvozo.app.ImageClipboard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NativeChartActivity.exportChartJob(share: Boolean, saveToAlbum: Boolean, bitmap: Bitmap) {
    // Lets the error toast say the album save succeeded when only a later clipboard step failed.
    var albumSaved = false
    try {
        val bytes = withContext(Dispatchers.IO) { encodeChartPng(bitmap) }
        if (share) {
            val uri = withContext(Dispatchers.IO) { writeChartShareUri(bytes) }
            // The read-permission flag lets the chosen app open the content URI.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "image/png"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "分享图表图片"))
        } else {
            // The flag is set only after save returns without throwing, since also runs after
            // withContext completes.
            if (saveToAlbum) withContext(Dispatchers.IO) { NativeChartAlbum.save(this@exportChartJob, bytes, "彩枢汇三图-$game-${System.currentTimeMillis()}.png") }.also { albumSaved = true }
            val uri = withContext(Dispatchers.IO) { writeClipboardChartUri(bytes) }
            if (saveToAlbum) {
                ImageClipboard.copy(this@exportChartJob, listOf(uri), "彩枢汇三图"); AlertDialog.Builder(this@exportChartJob).setTitle("三图已复制并保存相册").setMessage("一张完整长图已保存在相册的彩枢汇目录。微信不能直接粘贴时，可从相册选择这张图发送。").setPositiveButton("完成", null).show()
            } else ImageClipboard.copyAndOffer(this@exportChartJob, uri, "彩枢汇图表")
        }
    } catch (error: CancellationException) { throw error } catch (error: Exception) { val prefix = if (albumSaved) "已保存相册，剪贴板复制失败：" else "图表图片操作失败："; Toast.makeText(this@exportChartJob, prefix + (error.message ?: "未知错误"), Toast.LENGTH_LONG).show() } finally { bitmap.recycle() }
}
