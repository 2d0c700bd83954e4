/*
 * Paints a raised rounded control in four passes that share one Paint. The passes are a dark copy
 * of the shape shifted 2 dp down as a shadow, a vertical gradient face that is lighter at the top
 * and darker at the bottom, a border one density unit wide, and a light highlight line just under
 * the top edge. Because the Paint is reused, each pass resets the shader and style it depends on.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import androidx.core.graphics.ColorUtils

internal class NativeRaisedControlDrawable(
    private val color: Int,
    private val border: Int,
    private val density: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var opacity = 255

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        val radius = 8f * density
        // The face is shrunk by 0.6 dp on every side and by 2 dp at the bottom, so the shadow
        // drawn 2 dp lower shows only as a lip below the face.
        val drawBounds = RectF(bounds).apply {
            inset(density * 0.6f, density * 0.6f)
            bottom -= density * 2f
        }

        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = ColorUtils.blendARGB(color, Color.BLACK, 0.65f)
        paint.alpha = paint.alpha * opacity / 255
        canvas.drawRoundRect(
            RectF(drawBounds).apply { offset(0f, density * 2f) },
            radius,
            radius,
            paint,
        )

        // The stops at 0, 0.38 and 1 keep the unmodified color just above the middle, with a
        // lighter top and a darker bottom.
        paint.shader = LinearGradient(
            0f,
            drawBounds.top,
            0f,
            drawBounds.bottom,
            intArrayOf(
                ColorUtils.blendARGB(color, Color.WHITE, 0.24f),
                color,
                ColorUtils.blendARGB(color, Color.BLACK, 0.26f),
            ),
            floatArrayOf(0f, 0.38f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(drawBounds, radius, radius, paint)

        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = border
        paint.alpha = paint.alpha * opacity / 255
        canvas.drawRoundRect(drawBounds, radius, radius, paint)

        paint.color = ColorUtils.blendARGB(color, Color.WHITE, 0.58f)
        paint.alpha = paint.alpha * opacity / 255
        // The line ends one corner radius short of each side, so it stays inside the rounded
        // corners.
        canvas.drawLine(
            drawBounds.left + radius,
            drawBounds.top + density,
            drawBounds.right - radius,
            drawBounds.top + density,
            paint,
        )
    }

    override fun setAlpha(alpha: Int) {
        opacity = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always reports translucent, because the shadow and the anti-aliased edges leave pixels that
     * are partly covered.
     */
    @Deprecated("Drawable opacity is no longer used")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
