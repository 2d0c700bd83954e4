/*
 * Draws a named line-art icon as a Drawable, choosing its shapes from a fixed set of names and
 * reporting a square of the given size. Each draw maps a 24x24 design grid onto the current
 * bounds, resets the Paint to stroke, then runs the branch matching name. Most branches stroke
 * polylines through drawLine, while a few switch the shared Paint to fill or to the ink color.
 * Because one Paint serves every branch, draw resets its style on each call and the digit branch
 * puts the color back after drawing text. Alpha and color filter go straight onto that same Paint.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * ink defaults to color, so a digit badge built without its own ink draws its number in the same
 * color as the filled disc behind it.
 */
class NativeMarketingIcon(
    private val name: String,
    private val color: Int,
    private val size: Int,
    private val ink: Int = color
) : Drawable() {
    /**
     * One Paint is shared by every branch and by drawLine. The stroke width of 1.7 is in grid
     * units: on 48px bounds the canvas scale of 2 makes the drawn stroke 3.4px wide.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Both intrinsic sizes return size. Drawing still follows bounds, so non-square bounds stretch
     * the grid unevenly.
     */
    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun draw(canvas: Canvas) {
        // This save pairs with the restore at the end of draw, so the translate and scale never
        // reach the caller's canvas state.
        canvas.save()
        // Icons are laid out on a 24x24 grid scaled to the bounds.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // For example, 100x60 bounds give scales of about 4.17 and 2.5, so grid point (12,12)
        // lands at 50,30 relative to the top-left corner.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // The style is reset on every call because the fill branches leave the shared Paint set to
        // FILL.
        paint.style = Paint.Style.STROKE
        // A name with no matching branch draws nothing; only the save and restore run.
        when (name) {
            "back" -> {
                drawLine(canvas, this, 14f, 6f, 8f, 12f, 14f, 18f)
                drawLine(canvas, this, 8f, 12f, 20f, 12f)
            }
            "close" -> {
                drawLine(canvas, this, 6f, 6f, 18f, 18f)
                drawLine(canvas, this, 18f, 6f, 6f, 18f)
            }
            "check" -> drawLine(canvas, this, 5f, 12f, 10f, 17f, 20f, 7f)
            "arrowUpRight" -> {
                drawLine(canvas, this, 7f, 17f, 17f, 7f)
                drawLine(canvas, this, 9f, 7f, 17f, 7f, 17f, 15f)
            }
            "store" -> {
                drawLine(canvas, this, 4f, 9f, 6f, 4f, 18f, 4f, 20f, 9f)
                canvas.drawRoundRect(4f, 9f, 20f, 20f, 2f, 2f, paint)
                drawLine(canvas, this, 4f, 9f, 8f, 9f, 8f, 12f)
                drawLine(canvas, this, 8f, 9f, 12f, 9f, 12f, 12f)
                drawLine(canvas, this, 12f, 9f, 16f, 9f, 16f, 12f)
                drawLine(canvas, this, 16f, 9f, 20f, 9f)
            }
            "create" -> {
                drawLine(canvas, this, 5f, 19f, 7f, 13f, 16f, 4f, 20f, 8f, 11f, 17f, 5f, 19f)
                drawLine(canvas, this, 14f, 6f, 18f, 10f)
            }
            "remake" -> {
                drawLine(canvas, this, 6f, 18f, 8f, 12f, 17f, 3f, 21f, 7f, 12f, 16f, 6f, 18f)
                drawLine(canvas, this, 15f, 5f, 19f, 9f)
                drawLine(canvas, this, 3f, 22f, 21f, 22f)
            }
            "sliders" -> {
                drawLine(canvas, this, 3f, 6f, 21f, 6f)
                drawLine(canvas, this, 3f, 12f, 21f, 12f)
                drawLine(canvas, this, 3f, 18f, 21f, 18f)
                canvas.drawCircle(8f, 6f, 2f, paint)
                canvas.drawCircle(16f, 12f, 2f, paint)
                canvas.drawCircle(10f, 18f, 2f, paint)
            }
            "shield" -> {
                drawLine(
                    canvas, this,
                    12f, 3f, 5f, 6f, 5f, 11f, 5f, 16f, 8.5f, 20f,
                    12f, 22f, 15.5f, 20f, 19f, 16f, 19f, 11f, 19f, 6f, 12f, 3f
                )
                drawLine(canvas, this, 9f, 12f, 11f, 14f, 15f, 9f)
            }
            "scanFace" -> {
                drawLine(canvas, this, 8f, 3f, 5f, 3f, 5f, 7f)
                drawLine(canvas, this, 16f, 3f, 19f, 3f, 19f, 7f)
                drawLine(canvas, this, 8f, 21f, 5f, 21f, 5f, 17f)
                drawLine(canvas, this, 16f, 21f, 19f, 21f, 19f, 17f)
                canvas.drawCircle(12f, 9f, 3f, paint)
                // An arc starting at 180 degrees with a 180-degree sweep runs clockwise from the
                // left point over the top to the right point. It forms shoulders below the head
                // circle.
                canvas.drawArc(7f, 13f, 17f, 21f, 180f, 180f, false, paint)
            }
            // Digits are drawn as a filled badge with the number in the ink color.
            "3", "2", "1" -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(12f, 12f, 11f, paint)
                val savedAlpha = paint.alpha
                paint.color = ink
                paint.alpha = savedAlpha
                // textSize is in grid units, so the digit scales with the canvas just as the
                // strokes do.
                paint.textSize = 13f
                paint.textAlign = Paint.Align.CENTER
                // The baseline is shifted so the glyph box centers on y=12. ascent is negative, so
                // for example ascent -12 and descent 3 give 12 - (-9)/2 = 16.5.
                canvas.drawText(name, 12f, 12f - (paint.ascent() + paint.descent()) / 2f, paint)
                // Restoring color keeps ink out of later draws. textSize and textAlign stay
                // changed, but they only affect text.
                paint.color = color
                paint.alpha = savedAlpha
            }
            "grid" -> {
                canvas.drawRoundRect(4f, 4f, 10f, 10f, 1f, 1f, paint)
                canvas.drawRoundRect(14f, 4f, 20f, 10f, 1f, 1f, paint)
                canvas.drawRoundRect(4f, 14f, 10f, 20f, 1f, 1f, paint)
                canvas.drawRoundRect(14f, 14f, 20f, 20f, 1f, 1f, paint)
            }
            "person" -> {
                canvas.drawCircle(12f, 8f, 3.5f, paint)
                canvas.drawArc(5f, 13f, 19f, 26f, 180f, 180f, false, paint)
            }
            "play" -> {
                canvas.drawRoundRect(3f, 3f, 21f, 21f, 6f, 6f, paint)
                drawLine(canvas, this, 10f, 8f, 16f, 12f, 10f, 16f, 10f, 8f)
            }
            "next" -> drawLine(canvas, this, 9f, 6f, 15f, 12f, 9f, 18f)
            "playSmall" -> {
                paint.style = Paint.Style.FILL
                // A new closed Path is built on each draw for the filled triangle.
                val path = Path().apply {
                    moveTo(7f, 5f)
                    lineTo(19f, 12f)
                    lineTo(7f, 19f)
                    close()
                }
                canvas.drawPath(path, paint)
            }
            "pause" -> {
                paint.style = Paint.Style.FILL
                canvas.drawRoundRect(7f, 5f, 10.5f, 19f, 1f, 1f, paint)
                canvas.drawRoundRect(13.5f, 5f, 17f, 19f, 1f, 1f, paint)
            }
            "link" -> {
                canvas.save()
                // This rotates the shapes -35 degrees around the grid center. The nested save and
                // restore undo only the rotation and leave the grid scale in place.
                canvas.rotate(-35f, 12f, 12f)
                canvas.drawRoundRect(2f, 8f, 13f, 16f, 4f, 4f, paint)
                canvas.drawRoundRect(11f, 8f, 22f, 16f, 4f, 4f, paint)
                drawLine(canvas, this, 8f, 12f, 16f, 12f)
                canvas.restore()
            }
            "edit" -> {
                drawLine(canvas, this, 5f, 19f, 9f, 19f, 19f, 9f, 15f, 5f, 5f, 15f, 5f, 19f)
                drawLine(canvas, this, 13f, 7f, 17f, 11f)
            }
            "share" -> {
                drawLine(canvas, this, 12f, 16f, 12f, 3f)
                drawLine(canvas, this, 7f, 8f, 12f, 3f, 17f, 8f)
                drawLine(canvas, this, 4f, 13f, 4f, 21f, 20f, 21f, 20f, 13f)
            }
            "trash" -> {
                drawLine(canvas, this, 4f, 7f, 20f, 7f)
                drawLine(canvas, this, 9f, 7f, 9f, 4f, 15f, 4f, 15f, 7f)
                canvas.drawRoundRect(6f, 7f, 18f, 21f, 2f, 2f, paint)
                drawLine(canvas, this, 10f, 11f, 10f, 17f)
                drawLine(canvas, this, 14f, 11f, 14f, 17f)
            }
            "more" -> {
                paint.style = Paint.Style.FILL
                // Three filled dots sit at x 5, 12 and 19 along the center line.
                listOf(5f, 12f, 19f).forEach { canvas.drawCircle(it, 12f, 1.5f, paint) }
            }
            "layers" -> {
                drawLine(canvas, this, 3f, 7f, 12f, 2f, 21f, 7f, 12f, 12f, 3f, 7f)
                drawLine(canvas, this, 3f, 12f, 12f, 17f, 21f, 12f)
                drawLine(canvas, this, 3f, 17f, 12f, 22f, 21f, 17f)
            }
            "clapper" -> {
                canvas.drawRoundRect(4f, 8f, 20f, 20f, 2f, 2f, paint)
                drawLine(canvas, this, 4f, 8f, 20f, 8f, 18f, 3f, 3f, 7f, 4f, 10f)
                drawLine(canvas, this, 8f, 5.8f, 10f, 9f)
                drawLine(canvas, this, 14f, 4.2f, 16f, 8f)
            }
            "mine" -> {
                canvas.drawCircle(12f, 8f, 4f, paint)
                canvas.drawArc(4f, 13f, 20f, 25f, 180f, 180f, false, paint)
            }
            "mic" -> {
                canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, paint)
                // Starting at 0 degrees and sweeping 180 runs from the right point through the
                // bottom to the left point, forming a cradle under the capsule.
                canvas.drawArc(6f, 8f, 18f, 18f, 0f, 180f, false, paint)
                drawLine(canvas, this, 12f, 18f, 12f, 22f)
                drawLine(canvas, this, 8f, 22f, 16f, 22f)
            }
            "mic2" -> {
                canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, paint)
                canvas.drawArc(6f, 8f, 18f, 18f, 0f, 180f, false, paint)
                drawLine(canvas, this, 12f, 18f, 12f, 22f)
            }
            "refresh" -> {
                // Two 150-degree arcs on a circle of radius 8 leave 30-degree gaps after 0 and 180
                // degrees. The polylines below put arrowheads at (20,12) and (4,12), the circle's
                // right and left points.
                canvas.drawArc(4f, 4f, 20f, 20f, 210f, 150f, false, paint)
                canvas.drawArc(4f, 4f, 20f, 20f, 30f, 150f, false, paint)
                drawLine(canvas, this, 16f, 8f, 20f, 12f, 23f, 8f)
                drawLine(canvas, this, 1f, 16f, 4f, 12f, 8f, 16f)
            }
            "sparkles" -> {
                drawLine(
                    canvas, this,
                    12f, 2f, 13.5f, 8.5f, 20f, 10f, 13.5f, 11.5f,
                    12f, 18f, 10.5f, 11.5f, 4f, 10f, 10.5f, 8.5f, 12f, 2f
                )
                drawLine(
                    canvas, this, 19f, 16f, 19.7f, 18.3f, 22f, 19f,
                    19.7f, 19.7f, 19f, 22f, 18.3f, 19.7f, 16f, 19f, 18.3f, 18.3f, 19f, 16f
                )
            }
            "imagePlus" -> {
                canvas.drawRoundRect(3f, 5f, 18f, 20f, 3f, 3f, paint)
                canvas.drawCircle(8f, 10f, 1.5f, paint)
                drawLine(canvas, this, 4f, 18f, 9f, 13f, 12f, 16f)
                drawLine(canvas, this, 18f, 3f, 18f, 11f)
                drawLine(canvas, this, 14f, 7f, 22f, 7f)
            }
            "image" -> {
                canvas.drawRoundRect(3f, 4f, 21f, 20f, 3f, 3f, paint)
                canvas.drawCircle(9f, 9f, 1.5f, paint)
                drawLine(canvas, this, 4f, 18f, 10f, 12f, 14f, 16f, 17f, 12f, 21f, 16f)
            }
            "aperture" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                drawLine(canvas, this, 12f, 3f, 16f, 10f, 20.5f, 10f)
                drawLine(canvas, this, 20f, 15f, 12f, 15f, 9.8f, 20f)
                drawLine(canvas, this, 5.5f, 17.5f, 9.5f, 10.5f, 7f, 5.5f)
            }
            "ideas" -> {
                canvas.drawCircle(12f, 10f, 6f, paint)
                drawLine(canvas, this, 9f, 16f, 9f, 19f, 15f, 19f, 15f, 16f)
                drawLine(canvas, this, 10f, 22f, 14f, 22f)
            }
            "badgeInfo" -> {
                canvas.drawRoundRect(5f, 3f, 19f, 21f, 6f, 6f, paint)
                canvas.drawCircle(12f, 8f, 1f, paint)
                drawLine(canvas, this, 12f, 11f, 12f, 17f)
            }
            "download" -> {
                drawLine(canvas, this, 12f, 3f, 12f, 15f)
                drawLine(canvas, this, 7f, 10f, 12f, 15f, 17f, 10f)
                drawLine(canvas, this, 4f, 20f, 20f, 20f)
            }
            "fullscreen" -> {
                drawLine(canvas, this, 4f, 9f, 4f, 4f, 9f, 4f)
                drawLine(canvas, this, 15f, 4f, 20f, 4f, 20f, 9f)
                drawLine(canvas, this, 20f, 15f, 20f, 20f, 15f, 20f)
                drawLine(canvas, this, 9f, 20f, 4f, 20f, 4f, 15f)
            }
            "tasks" -> {
                canvas.drawRoundRect(5f, 4f, 20f, 21f, 2f, 2f, paint)
                drawLine(canvas, this, 8f, 9f, 11f, 12f, 16f, 7f)
                drawLine(canvas, this, 8f, 16f, 16f, 16f)
            }
            "megaphone" -> {
                drawLine(canvas, this, 4f, 10f, 15f, 5f, 15f, 19f, 4f, 14f, 4f, 10f)
                drawLine(canvas, this, 15f, 9f, 20f, 9f, 20f, 15f, 15f, 15f)
                drawLine(canvas, this, 7f, 15f, 8.5f, 20f, 12f, 20f, 10.5f, 16.5f)
            }
        }
        // This matches the save at the start of draw. Each branch must keep its own saves
        // balanced, as link does.
        canvas.restore()
    }

    // Strokes one open polyline through the given x/y pairs.
    private fun drawLine(canvas: Canvas, icon: NativeMarketingIcon, vararg values: Float) {
        val path = Path()
        path.moveTo(values[0], values[1])
        for (index in 2 until values.size step 2) {
            path.lineTo(values[index], values[index + 1])
        }
        canvas.drawPath(path, icon.paint)
    }

    override fun setAlpha(alpha: Int) {
        // Alpha is set on the shared Paint, so it applies to later shapes drawn with it.
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // A null filter clears any filter set earlier on the shared Paint.
        paint.colorFilter = colorFilter
    }

    @Deprecated("Legacy Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
