/*
 * Draws one fixed bitmap as a background that fills whatever bounds the drawable is given,
 * center-cropped. Alpha and color-filter changes are stored on a single shared Paint and then
 * trigger a redraw.
 */
package com.elvozo.app.chat.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.max

class NativeChatBackgroundDrawable(
    private val bitmap: Bitmap
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Scales the bitmap to cover the bounds (center-crop) and clips the overflow.
    override fun draw(canvas: Canvas) {
        // Taking the larger of the two ratios makes both dimensions reach the bounds. For example,
        // bounds of 1080x1920 and a 1000x1000 bitmap give a scale of 1.92, so the bitmap is drawn
        // at 1920x1920 and 420 px spill past each horizontal side.
        val scale = max(
            bounds.width().toFloat() / bitmap.width.toFloat(),
            bounds.height().toFloat() / bitmap.height.toFloat()
        )
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val left = bounds.centerX() - drawWidth / 2f
        val top = bounds.centerY() - drawHeight / 2f
        // Saving and restoring the canvas keeps the clip inside this call, so anything drawn on
        // the canvas afterwards is not clipped to these bounds.
        canvas.save()
        canvas.clipRect(bounds)
        canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawWidth, top + drawHeight), paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int =
        if (paint.alpha < 255 || bitmap.hasAlpha()) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
}
