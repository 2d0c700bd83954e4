/*
 * Encodes the QR bitmap and saves it under a timestamped name, both on the IO dispatcher, then
 * opens a share chooser for the returned content URI. Any failure except cancellation is shown as
 * a long toast.
 */
package com.elvozo.app.nativeapp

import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun NativePromotionActivity.shareQr(inviteCode: String, bitmap: Bitmap) {
    lifecycleScope.launch {
        try {
            val bytes = withContext(Dispatchers.IO) { bitmap.toPngBytes() }
            // A blank invite code falls back to the literal "code", so the file name never has an
            // empty segment.
            val fileCode = inviteCode.ifBlank { "code" }
            val fileName = "推广奖励二维码-$fileCode-${System.currentTimeMillis()}.png"
            val contentUri = withContext(Dispatchers.IO) { savePngToGallery(bytes, fileName) }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                // Without this read grant, the receiving app cannot open the shared URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "分享推广奖励二维码"))
        } catch (cancel: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failure toast.
            throw cancel
        } catch (error: Exception) {
            Toast.makeText(
                this@shareQr,
                "二维码分享失败：${error.message ?: "未知错误"}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
