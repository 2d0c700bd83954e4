/*
 * Draws a stroked line icon picked by kind, scaling a 24-unit design to the view's size. Shapes
 * are built with the private path helper, which joins coordinate pairs into a polyline, plus a few
 * rounded rectangles. The stroke color comes from the tint lambda, read at construction and again
 * in the lambda registered with appRefresh. Any unknown kind falls back to a rectangle with three
 * lines.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.elvozo.app.theme.appRefresh

internal class ProfileGlyph(
    context: Context,
    private val kind: String,
    private val tint: () -> Int = { ProfileStyle.green },
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // This width is in glyph units, because canvas.scale also scales strokes.
        strokeWidth = 1.7f
        color = tint()
    }

    init {
        appRefresh { paint.color = tint() }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        // Glyph coordinates are given in a 24x24 box.
        canvas.scale(width / 24f, height / 24f)
        when (kind) {
            "chat" -> {
                canvas.drawRoundRect(3f, 4f, 21f, 18f, 5f, 5f, paint)
                path(canvas, 8f, 10f, 16f, 10f)
                path(canvas, 8f, 14f, 13f, 14f)
                path(canvas, 7f, 18f, 4f, 21f, 4f, 16f)
            }

            "check" -> path(canvas, 5f, 12f, 9f, 16f, 19f, 6f)
            "edit" -> {
                path(canvas, 4f, 20f, 5f, 16f, 17f, 4f, 20f, 7f, 8f, 19f, 4f, 20f)
                path(canvas, 15f, 6f, 18f, 9f)
            }

            "spark" -> path(canvas, 12f, 3f, 14.5f, 9.5f, 21f, 12f, 14.5f, 14.5f, 12f, 21f, 9.5f, 14.5f, 3f, 12f, 9.5f, 9.5f, 12f, 3f)
            "arrow" -> {
                path(canvas, 5f, 12f, 19f, 12f)
                path(canvas, 14f, 7f, 19f, 12f, 14f, 17f)
            }

            "plus" -> {
                path(canvas, 12f, 5f, 12f, 19f)
                path(canvas, 5f, 12f, 19f, 12f)
            }

            "back" -> path(canvas, 15f, 5f, 8f, 12f, 15f, 19f)
            "next" -> path(canvas, 9f, 6f, 15f, 12f, 9f, 18f)
            "chevron" -> path(canvas, 8f, 10f, 12f, 14f, 16f, 10f)
            else -> {
                canvas.drawRoundRect(5f, 3f, 19f, 21f, 3f, 3f, paint)
                path(canvas, 9f, 8f, 15f, 8f)
                path(canvas, 9f, 12f, 15f, 12f)
                path(canvas, 9f, 16f, 12f, 16f)
            }
        }
        canvas.restore()
    }

    // values holds x,y pairs: the first pair is the start point and each later pair adds a
    // segment. For example, (5,12,19,12) gives one horizontal line. The count must be even and at
    // least two.
    private fun path(canvas: Canvas, vararg values: Float) {
        val glyph = Path()
        glyph.moveTo(values[0], values[1])
        var index = 2
        while (index < values.size) {
            glyph.lineTo(values[index], values[index + 1])
            index += 2
        }
        canvas.drawPath(glyph, paint)
    }
}
