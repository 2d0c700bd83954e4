/*
 * Draws a small stroked icon whose shape is picked by a string and laid out on a 24x24 grid that
 * is scaled to the view's size. The colour comes from the tint function when the view is built,
 * and the block passed to appRefresh reads it again later. onDraw saves the canvas, scales it,
 * draws the shapes for the matching kind, then restores it. The private line helper turns
 * coordinate pairs into stroked paths. Any kind that matches no branch draws a rounded rectangle
 * with three short lines.
 */
package com.elvozo.app.chat.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.elvozo.app.theme.appRefresh

/**
 * The kind string is only read in onDraw, so it sets which shape is drawn, never the size.
 */
internal class MineGlyph(
    context: Context,
    private val kind: String,
    tint: () -> Int
) : View(context) {
    /**
     * The stroke width is in grid units, so it grows with the view: on a 48 px view the scale is 2
     * and the stroke is 3.6 px.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint(); style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * The lambda sets the paint colour from tint again whenever appRefresh runs it, without
     * rebuilding the paint.
     */
    init { appRefresh { strokePaint.color = tint() } }

    override fun onDraw(c: Canvas) {
        // This save is paired with the restore at the end of onDraw, so the scale does not carry
        // over to other drawing on this canvas.
        c.save()
        // Glyphs are drawn on a 24x24 grid scaled to the view size
        c.scale(width / 24f, height / 24f)
        // Matching is exact and case-sensitive; a misspelled kind draws the shape in the else
        // branch.
        when (kind) {
            "store" -> {
                c.drawRect(5f, 10f, 19f, 21f, strokePaint)
                // The polyline ends on its starting point (3, 10), which closes the outline.
                c.line(3f, 10f, 5f, 3f, 19f, 3f, 21f, 10f, 3f, 10f)
                c.drawRect(10f, 15f, 14f, 21f, strokePaint)
            }
            "group" -> {
                c.drawCircle(9f, 8f, 3f, strokePaint)
                c.drawCircle(17f, 9f, 2.5f, strokePaint)
                // Starting at 180° and sweeping 180° draws only the upper half of the oval. Here
                // that half spans y 13 to 18.5.
                c.drawArc(RectF(3f, 13f, 15f, 24f), 180f, 180f, false, strokePaint)
                c.drawArc(RectF(12f, 14f, 22f, 24f), 180f, 180f, false, strokePaint)
            }
            "user" -> {
                c.drawCircle(12f, 7f, 4f, strokePaint)
                // The oval reaches y 27, but only its upper half is drawn, which ends at y 20,
                // inside the grid.
                c.drawArc(RectF(4f, 13f, 20f, 27f), 180f, 180f, false, strokePaint)
            }
            "back" -> c.line(15f, 5f, 8f, 12f, 15f, 19f)
            "next" -> c.line(9f, 6f, 15f, 12f, 9f, 18f)
            "star" -> c.line(12f, 3f, 15f, 9f, 21f, 10f, 17f, 15f, 18f, 21f, 12f, 18f, 6f, 21f, 7f, 15f, 3f, 10f, 9f, 9f, 12f, 3f)
            "info" -> {
                c.drawCircle(12f, 12f, 9f, strokePaint)
                c.line(12f, 11f, 12f, 17f)
                c.drawCircle(12f, 7f, 0.6f, strokePaint)
            }
            "shield" -> {
                c.line(12f, 3f, 20f, 6f, 19f, 14f, 16f, 19f, 12f, 22f, 8f, 19f, 5f, 14f, 4f, 6f, 12f, 3f)
                c.line(8f, 12f, 11f, 15f, 16f, 9f)
            }
            "update" -> {
                c.drawArc(RectF(4f, 4f, 20f, 20f), 35f, 280f, false, strokePaint)
                c.line(20f, 4f, 20f, 10f, 14f, 10f)
                c.line(12f, 16f, 12f, 9f, 9f, 12f)
                c.line(12f, 9f, 15f, 12f)
            }
            "chart" -> {
                c.line(4f, 20f, 4f, 14f, 9f, 14f, 9f, 17f, 14f, 17f, 14f, 9f, 20f, 9f, 20f, 4f)
                c.line(4f, 20f, 20f, 20f)
            }
            "sales" -> {
                c.drawCircle(8f, 7f, 3f, strokePaint)
                c.drawArc(RectF(2f, 12f, 14f, 25f), 180f, 180f, false, strokePaint)
                c.line(15f, 20f, 15f, 12f, 21f, 12f, 21f, 20f, 15f, 20f)
                c.line(17f, 12f, 17f, 9f, 19f, 9f, 19f, 12f)
            }
            "tools" -> {
                c.drawRoundRect(3f, 5f, 21f, 21f, 3f, 3f, strokePaint)
                c.line(8f, 5f, 8f, 2f, 16f, 2f, 16f, 5f)
                c.line(3f, 12f, 21f, 12f)
            }
            "settings" -> {
                c.drawCircle(12f, 12f, 7f, strokePaint)
                c.drawCircle(12f, 12f, 2.5f, strokePaint)
                repeat(8) {
                    // Each tick is drawn inside its own save and restore, so every rotation is
                    // taken from zero rather than added to the last one; this gives ticks at 0°,
                    // 45° and so on up to 315°.
                    c.save(); c.rotate(it * 45f, 12f, 12f); c.line(12f, 2f, 12f, 5f); c.restore()
                }
            }
            "chat" -> {
                c.drawRoundRect(3f, 4f, 21f, 18f, 4f, 4f, strokePaint)
                c.line(5f, 17f, 4f, 21f, 9f, 18f)
                c.line(7f, 10f, 17f, 10f)
                c.line(7f, 14f, 14f, 14f)
            }
            "book" -> {
                c.drawRoundRect(4f, 4f, 20f, 20f, 2f, 2f, strokePaint)
                c.line(8f, 4f, 8f, 20f)
                c.line(11f, 9f, 17f, 9f)
                c.line(11f, 13f, 17f, 13f)
            }
            "media" -> {
                c.drawRoundRect(3f, 4f, 21f, 20f, 3f, 3f, strokePaint)
                c.drawCircle(8f, 9f, 1.5f, strokePaint)
                c.line(5f, 17f, 10f, 12f, 13f, 15f, 16f, 11f, 20f, 17f)
            }
            "video" -> {
                c.drawRoundRect(3f, 6f, 17f, 18f, 2f, 2f, strokePaint)
                c.line(17f, 10f, 21f, 8f, 21f, 16f, 17f, 14f)
            }
            "megaphone" -> {
                c.line(4f, 12f, 17f, 6f, 17f, 18f, 4f, 12f)
                c.line(4f, 12f, 4f, 18f, 8f, 20f, 8f, 13f)
                c.line(17f, 9f, 21f, 7f, 21f, 17f, 17f, 15f)
            }
            "notification" -> {
                c.line(5f, 17f, 6f, 8f, 9f, 4f, 15f, 4f, 18f, 8f, 19f, 17f, 5f, 17f)
                // Sweeping from 0° to 180° draws the lower half, because y grows downward.
                c.drawArc(RectF(9f, 17f, 15f, 23f), 0f, 180f, false, strokePaint)
            }
            else -> {
                c.drawRoundRect(5f, 3f, 19f, 21f, 3f, 3f, strokePaint)
                c.line(9f, 8f, 15f, 8f)
                c.line(9f, 12f, 15f, 12f)
                c.line(9f, 16f, 13f, 16f)
            }
        }
        c.restore()
    }

    // Strokes a polyline through the given x, y coordinate pairs
    private fun Canvas.line(vararg fs: Float) {
        // The values must come in pairs, and there must be at least one pair; an odd count makes
        // fs[i + 1] index past the end. For example, line(15f, 5f, 8f, 12f, 15f, 19f) moves to
        // (15, 5), then draws lines to (8, 12) and (15, 19).
        val p = Path(); p.moveTo(fs[0], fs[1])
        for (i in 2 until fs.size step 2) p.lineTo(fs[i], fs[i + 1])
        drawPath(p, strokePaint)
    }
}
