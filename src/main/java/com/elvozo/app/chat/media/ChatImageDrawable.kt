/*
 * Decodes a chat image file on the IO dispatcher into a Drawable whose longest edge is at most
 * maxEdge, and starts or stops its animation as it is shown or hidden. load checks the file, then
 * uses the legacy byte decoder below API 28 and ImageDecoder otherwise, with targetSize giving the
 * downscaled size. Cancellation propagates, while any other decode error is logged and yields
 * null.
 */
package com.elvozo.app.chat.media

import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build

import com.elvozo.app.chat.ChatLog

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object ChatImageDrawable {

    suspend fun load(file: File, maxEdge: Int): Drawable? {
        require(maxEdge > 0) { "Image edge must be positive" }
        return withContext(Dispatchers.IO) {
            // Checks for cancellation before any file I/O starts.
            ensureActive()
            if (!file.isFile || file.length() == 0L) return@withContext null
            try {
                // ImageDecoder needs API 28; older devices decode the file bytes with the legacy decoder.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return@withContext LegacyImageDecoder.drawable(file.readBytes(), maxEdge)
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
                    val (width, height) = targetSize(info.size.width, info.size.height, maxEdge)
                    decoder.setTargetSize(width, height)
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // Returning false aborts an incomplete image with an exception instead of
                    // returning a partly decoded drawable.
                    decoder.setOnPartialImageListener { false }
                }.also { ensureActive() }
            } catch (error: CancellationException) {
                // Rethrown so the generic Exception handler below cannot turn a cancellation into
                // a logged null.
                throw error
            } catch (error: Exception) {
                ChatLog.w("image:decode failed file=${file.name} type=${error::class.java.simpleName}")
                null
            }
        }
    }

    fun start(drawable: Drawable?) {
        drawable?.setVisible(true, false)
        (drawable as? Animatable)?.start()
    }

    fun stop(drawable: Drawable?) {
        (drawable as? Animatable)?.stop()
        drawable?.setVisible(false, false)
    }

    /** Pure aspect/large-edge calculation; never upscales. */
    internal fun targetSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
        require(width > 0 && height > 0 && maxEdge > 0) { "Invalid image dimensions" }
        val longest = maxOf(width, height)
        if (longest <= maxEdge) return width to height
        // Uses Long math so width times maxEdge cannot overflow. For example, 4000x3000 with
        // maxEdge 1000 gives 1000x750.
        return (width * maxEdge.toLong() / longest.toLong()).toInt().coerceAtLeast(1) to
            (height * maxEdge.toLong() / longest.toLong()).toInt().coerceAtLeast(1)
    }

}
