/*
 * Draws one number ball as a filled circle with an outline ring. A selected ball also gets a soft
 * halo and a corner badge holding a check mark. Colours come from the constructor. The alpha
 * passed to setAlpha is reapplied before every shape during draw, so one Paint and one Path are
 * reused across frames.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class NativeKl8NumberDrawable(
    private val colors: CalculatorSwatch,
    private val selected: Boolean,
    private val density: Float,
    private val selectionColor: Int,
    private val selectionHalo: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val check = Path()
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val x = bounds.exactCenterX(); val y = bounds.exactCenterY()
        // A margin of 3 density on each side leaves room for the halo: for example, 48x48 bounds
        // at density 2 give a radius of 18.
        val radius = ((minOf(bounds.width(), bounds.height()) - 6f * density) / 2f).coerceAtLeast(0f)
        if (radius == 0f) return
        paint.style = Paint.Style.FILL
        // The halo keeps its own alpha scaled by drawAlpha: a halo alpha of 128 with drawAlpha 128
        // draws at 64.
        if (selected) { paint.color = selectionHalo; paint.alpha = (selectionHalo ushr 24) * drawAlpha / 255; canvas.drawCircle(x, y, radius + density, paint) }
        paint.color = colors.top; paint.alpha = drawAlpha; canvas.drawCircle(x, y, radius, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = if (selected) 2.4f * density else 1.6f * density
        // Insetting by half the stroke width keeps the ring's outer edge on the edge of the fill.
        paint.color = colors.line; paint.alpha = drawAlpha; canvas.drawCircle(x, y, radius - paint.strokeWidth / 2f, paint)
        if (!selected) return
        val badgeRadius = 6.5f * density
        // The badge sits up and to the right of centre and is clamped so it stays inside the
        // bounds.
        val badgeX = (x + radius * .72f).coerceAtMost(bounds.right - badgeRadius - density)
        val badgeY = (y - radius * .72f).coerceAtLeast(bounds.top + badgeRadius + density)
        paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt(); paint.alpha = drawAlpha; canvas.drawCircle(badgeX, badgeY, badgeRadius, paint)
        paint.color = selectionColor; paint.alpha = drawAlpha; canvas.drawCircle(badgeX, badgeY, badgeRadius - 1.5f * density, paint)
        check.reset()
        check.moveTo(badgeX - 2.5f * density, badgeY); check.lineTo(badgeX - .7f * density, badgeY + 1.8f * density); check.lineTo(badgeX + 2.7f * density, badgeY - 1.9f * density)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.4f * density; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND; paint.color = 0xFFFFFFFF.toInt(); paint.alpha = drawAlpha
        canvas.drawPath(check, paint)
    }
    override fun setAlpha(alpha: Int) { drawAlpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Drawable opacity is no longer used")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
