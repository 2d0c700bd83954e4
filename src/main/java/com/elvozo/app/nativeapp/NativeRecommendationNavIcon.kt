/*
 * Draws one of five small outline icons as a custom View, picking the shape by kind and painting
 * it in the tint color. onDraw builds a fresh paint each frame, scales the canvas to the 28-unit
 * grid and passes multi-segment outlines to drawPolyline. The save and restore pair keeps the
 * scale from carrying into later drawing.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class NativeRecommendationNavIcon(
    context: Context,
    private val kind: Int,
    private val tint: Int,
) : View(context) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // Icons are drawn on a 28x28 grid and scaled to the view size.
        canvas.scale(width / 28f, height / 28f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tint
            // Stroke width is in grid units and scales with the canvas: a 56-pixel view gives a
            // factor of 2, so strokes come out 3.2 pixels wide.
            strokeWidth = 1.6f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Kinds 0 to 3 select fixed shapes; any other value, negatives included, falls through to
        // the rounded square with three dots.
        when (kind) {
            0 -> {
                drawPolyline(canvas, paint, 2f, 12f, 14f, 2f, 26f, 12f)
                drawPolyline(canvas, paint, 5f, 10f, 5f, 25f, 23f, 25f, 23f, 10f)
                canvas.drawLine(11f, 19f, 17f, 19f, paint)
            }
            1 -> {
                canvas.drawRoundRect(7f, 3f, 21f, 19f, 2f, 2f, paint)
                drawPolyline(canvas, paint, 7f, 6f, 2f, 6f, 2f, 11f, 7f, 14f)
                drawPolyline(canvas, paint, 21f, 6f, 26f, 6f, 26f, 11f, 21f, 14f)
                drawPolyline(canvas, paint, 14f, 19f, 14f, 25f)
                canvas.drawLine(9f, 25f, 19f, 25f, paint)
                canvas.drawCircle(14f, 11f, 2f, paint)
            }
            2 -> {
                // This is the only solid icon: the bookmark shape is filled in the tint, then a
                // white circle is drawn over it.
                paint.style = Paint.Style.FILL
                val path = Path().apply {
                    moveTo(4f, 3f)
                    lineTo(24f, 3f)
                    lineTo(24f, 26f)
                    lineTo(14f, 21f)
                    lineTo(4f, 26f)
                    close()
                }
                canvas.drawPath(path, paint)
                paint.color = Color.WHITE
                canvas.drawCircle(14f, 12f, 3f, paint)
            }
            3 -> {
                canvas.drawRoundRect(3f, 3f, 25f, 23f, 9f, 9f, paint)
                drawPolyline(canvas, paint, 7f, 22f, 5f, 27f, 13f, 23f)
                canvas.drawArc(9f, 10f, 19f, 18f, 0f, 180f, false, paint)
            }
            else -> {
                canvas.drawRoundRect(3f, 3f, 25f, 25f, 8f, 8f, paint)
                paint.style = Paint.Style.FILL
                listOf(9f, 14f, 19f).forEach { x -> canvas.drawCircle(x, 14f, 1.3f, paint) }
            }
        }
        canvas.restore()
    }

    // Draws an open path through the given x, y pairs.
    private fun drawPolyline(canvas: Canvas, paint: Paint, vararg points: Float) {
        // points needs an even count of at least two values, or index + 1 runs past the end; for
        // example, 14, 19, 14, 25 draws one segment.
        val path = Path().apply { moveTo(points[0], points[1]) }
        for (index in 2 until points.size step 2) {
            path.lineTo(points[index], points[index + 1])
        }
        canvas.drawPath(path, paint)
    }

}
