/*
 * Decodes a picked image from a content URI on the IO dispatcher and shrinks it. It then writes
 * the image to a new temp file in the cache directory and returns that file. Images with alpha are
 * saved as PNG, and all others as JPEG at quality 90.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SelectedAvatarDecoder(
    private val activity: NativeMemberProfileActivity,
    private val uri: Uri
) {
    suspend fun decode(): File = withContext(Dispatchers.IO) {
        val bitmap = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(activity.contentResolver, uri)
        ) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // Scale down so the longer side is at most 720 px.
            val scale = minOf(1.0, 720.0 / kotlin.math.max(info.size.width, info.size.height))
            // max(1, …) keeps each side at least one pixel for very thin images.
            decoder.setTargetSize(
                kotlin.math.max(1, (info.size.width * scale).toInt()),
                kotlin.math.max(1, (info.size.height * scale).toInt())
            )
        }
        val keepAlpha = bitmap.hasAlpha()
        val prepared = File.createTempFile(
            "profile-avatar-",
            if (keepAlpha) ".png" else ".jpg",
            activity.cacheDir
        )
        try {
            prepared.outputStream().use { output ->
                check(
                    bitmap.compress(
                        if (keepAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                        90,
                        output
                    )
                ) { "头像压缩失败" }
            }
        } finally {
            // The pixels are freed whether or not compression succeeded, and the bitmap is not
            // used after this.
            bitmap.recycle()
        }
        prepared
    }
}
