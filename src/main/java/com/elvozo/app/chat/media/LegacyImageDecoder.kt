/*
 * Decodes image bytes on devices without ImageDecoder (before Android P): bounds first, then a
 * power-of-two sample so the longer edge ends at most [maxEdge] without upscaling. A GIF shows its
 * first frame there.
 */
package com.elvozo.app.chat.media

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

object LegacyImageDecoder {
    fun bitmap(bytes: ByteArray, maxEdge: Int): Bitmap {
        require(maxEdge > 0) { "Image edge must be positive" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法识别图片" }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("图片解码失败")
        val (width, height) = ChatImageDrawable.targetSize(decoded.width, decoded.height, maxEdge)
        if (width == decoded.width && height == decoded.height) return decoded
        return Bitmap.createScaledBitmap(decoded, width, height, true).also { if (it !== decoded) decoded.recycle() }
    }

    fun drawable(bytes: ByteArray, maxEdge: Int): Drawable = BitmapDrawable(Resources.getSystem(), bitmap(bytes, maxEdge))
}
