/*
 * Downloads an avatar and decodes it downsampled by a power of two until its longer side is at
 * most 256 pixels. A failed response or a missing body yields null.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elvozo.app.chat.ChatGraph
import kotlin.math.max

private suspend fun downloadAvatar(url: String): Bitmap? =
    ChatGraph.api.download(url).use { response ->
        if (!response.isSuccessful) return@use null
        val bytes = response.body?.bytes() ?: return@use null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass reads the width and height without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sampleSize = 1
        // For example, a 1000x600 image goes 1000, 500, 250, giving sampleSize 4. Unreadable
        // bounds are negative, so the loop never runs.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 256) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
