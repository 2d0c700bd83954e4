/*
 * Draws a ribbon banner stretched over its bounds: two folded tails at the ends, a deep strip set
 * slightly lower and right as an edge beneath, then a vertically graded face with a thin border.
 * Every coordinate is a fraction of width or height, so the shape scales to any bounds.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

class NativeDrawRibbon : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        canvas.save()
        // Shifting to the bounds origin lets the paths below use coordinates from 0 to width and
        // height.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())

        val outerLight = 0xffffeab5.toInt()
        val redDeep = 0xff973900.toInt()
        paint.shader = null
        paint.color = outerLight
        // Folded ribbon tails on both ends.
        canvas.drawPath(
            Path().apply {
                moveTo(0f, height * 0.25f)
                lineTo(width * 0.15f, height * 0.25f)
                lineTo(width * 0.15f, height)
                lineTo(0f, height)
                lineTo(width * 0.045f, height * 0.62f)
                close()
                moveTo(width * 0.85f, 0f)
                lineTo(width, 0f)
                lineTo(width * 0.955f, height * 0.38f)
                lineTo(width, height * 0.75f)
                lineTo(width * 0.85f, height * 0.75f)
                close()
            },
            paint
        )
        paint.color = redDeep
        // The face covers x 0.11 to 0.885 and y 0.05 to 0.85, so this strip shows only below the
        // face and as a thin sliver on its right.
        canvas.drawRect(width * 0.115f, height * 0.16f, width * 0.89f, height * 0.92f, paint)
        paint.shader = LinearGradient(
            0f,
            0f,
            0f,
            height,
            0xffffffed.toInt(),
            0xffffe9b2.toInt(),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(width * 0.11f, height * 0.05f, width * 0.885f, height * 0.85f, paint)
        paint.shader = null
        paint.color = 0xffddb46b.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRect(width * 0.11f, height * 0.05f, width * 0.885f, height * 0.85f, paint)
        paint.style = Paint.Style.FILL
        canvas.restore()
    }

    /**
     * Alpha and colour filters are ignored, so the ribbon always draws in its own colours.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
