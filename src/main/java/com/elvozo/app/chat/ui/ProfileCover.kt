/*
 * Fills the whole view with a diagonal gradient, then strokes two rotated oval outlines over it.
 * The view registers invalidate with appRefresh, so later redraws come through onDraw, which reads
 * AppColors on each pass. Because one Paint is reused, onDraw switches its shader, color and style
 * between the fill and the strokes.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appRefresh

internal class ProfileCover(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        appRefresh { invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        // The gradient is rebuilt on every draw from the current width and height, so it follows
        // size changes.
        paint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            AppColors.wash,
            AppColors.panel,
            Shader.TileMode.CLAMP,
        )
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // The shader must be cleared here, or the strokes would be painted with the gradient
        // instead of the color.
        paint.shader = null
        paint.color = 0x5083AF92
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ProfileStyle.dp(1).toFloat()
        // Saving here lets restore undo the rotation, so later drawing on this canvas is not
        // tilted.
        canvas.save()
        // Two concentric decorative rings, tilted around the bottom-right corner.
        canvas.rotate(-30f, width.toFloat(), height.toFloat())
        for (offset in intArrayOf(0, 25)) {
            // At offset 25 the inset moves the left, top and right edges inward, but the bottom
            // edge does not change.
            val inset = ProfileStyle.dp(offset).toFloat()
            canvas.drawOval(
                RectF(
                    width - ProfileStyle.dp(155) + inset,
                    ProfileStyle.dp(20) + inset,
                    width + ProfileStyle.dp(145) - inset,
                    height + ProfileStyle.dp(175).toFloat(),
                ),
                paint,
            )
        }
        canvas.restore()
    }
}
