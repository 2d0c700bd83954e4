/*
 * Turns a picked photo into a size-bounded JPEG data URL, and turns such data URLs back into
 * downsampled bitmaps. prepare compresses the photo with ImageCompressor, flattens it onto an
 * opaque RGB_565 bitmap, and retries JPEG encoding at falling quality. Its finally blocks release
 * the temporary files and bitmaps whether it returns or throws. decode checks the prefix and
 * length, reads the dimensions first, and then decodes with a sample size. Both functions run on
 * the IO dispatcher.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.util.Base64
import com.elvozo.app.chat.media.ImageCompressor
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NativeChatBackgroundImage {
    suspend fun prepare(context: Context, uri: Uri): String {
        return withContext(Dispatchers.IO) {
            // A null result from the compressor is turned into an exception, so callers only ever
            // get a string or a thrown error.
            val compressed = ImageCompressor.compress(context, uri)
                ?: error("这张照片无法读取，请从相册重新选择")
            try {
                val source = BitmapFactory.decodeFile(compressed.file.path)
                    ?: error("这张照片无法读取")
                val opaque = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.RGB_565)
                try {
                    // Flatten onto a white background before JPEG encoding.
                    Canvas(opaque).apply {
                        drawColor(Color.WHITE)
                        drawBitmap(source, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                    }
                    // Lower the quality step by step until the data URL fits the size limit.
                    for (quality in listOf(86, 76, 64, 50)) {
                        val output = ByteArrayOutputStream().use { stream ->
                            if (!opaque.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                                error("照片处理失败，请重试")
                            }
                            "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
                        }
                        // The first quality whose whole data URL, prefix included, is at most
                        // 1,843,200 characters is returned. If all four qualities are too large,
                        // the error below is thrown.
                        if (output.length <= 1_843_200) return@withContext output
                    }
                    error("这张照片未能处理成功，请换一张照片重试")
                } finally {
                    // This also runs after the early return, so the bitmaps are recycled only
                    // after the string has been built.
                    source.recycle()
                    opaque.recycle()
                }
            } finally {
                compressed.file.delete()
                compressed.thumbFile.delete()
            }
        }
    }

    suspend fun decode(data: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            if (data.isBlank()) return@withContext null
            // Blank input yields null. Any other input must be a jpeg, png or webp base64 data URL
            // within the length cap, or require throws IllegalArgumentException.
            require(data.length <= 4_194_304 && data.matches(Regex("^data:image/(jpeg|png|webp);base64,.*$", RegexOption.DOT_MATCHES_ALL))) {
                "背景照片格式不可读取"
            }
            val encoded = data.substringAfter(',')
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in, so the size
            // is known without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "背景照片无法显示" }
            // Downsample by powers of two until the longer side is at most 1920 px.
            var sampleSize = 1
            // For example, with a 5000x3000 image, 5000/2 is 2500 and still over 1920, while
            // 5000/4 is 1250. So sampleSize ends at 4 and the decoded bitmap is about 1250x750.
            while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 1920) sampleSize *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }) ?: error("背景照片无法显示")
        }
    }
}
