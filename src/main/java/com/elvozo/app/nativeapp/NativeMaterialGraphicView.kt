/*
 * A custom View that draws a preview card for one material graphic. It shows a colored rounded
 * panel, an accent circle holding the mark, and the title and subtitle. In emoji mode it adds a
 * simple face and body. Nothing is drawn until show supplies a graphic, and every size is a
 * fraction of the view's current width or height.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

internal class NativeMaterialGraphicView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var graphic: NativeMaterialGraphic? = null
    private var emoji = false

    /**
     * This also sets the accessibility description from the title and the kind, then asks for a
     * redraw.
     */
    fun show(graphic: NativeMaterialGraphic, emoji: Boolean) {
        this.graphic = graphic
        this.emoji = emoji
        contentDescription = graphic.title + (if (emoji) "表情包" else "贴图") + "预览"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Before show is called, the view stays blank.
        val item = graphic ?: return
        val width = width.toFloat().coerceAtLeast(1f)
        val height = height.toFloat().coerceAtLeast(1f)

        canvas.drawColor(0xFFF4F7F8.toInt())
        paint.color = item.background
        canvas.drawRoundRect(0f, 0f, width, height, 22f, 22f, paint)

        paint.color = item.accent
        val centerX = width * 0.24f
        val centerY = height * 0.38f
        // The radius is never below 38px, so on narrow views the circle can spread past its 24%
        // center position.
        val radius = (width * 0.16f).coerceAtLeast(38f)
        canvas.drawCircle(centerX, centerY, radius, paint)

        // When the accent is pure white, the mark is drawn in dark grey instead of the background
        // color, which keeps it visible against the circle.
        paint.color = if (item.accent == 0xFFFFFFFF.toInt()) 0xFF444444.toInt() else item.background
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        // Text sizes scale with width but are clamped. Example: a 400px view gives 44 for the
        // mark, and an 800px view caps it at 64.
        paint.textSize = (width * 0.11f).coerceIn(28f, 64f)
        canvas.drawText(item.mark, centerX, height * 0.42f, paint)

        // The emoji face reuses the fill style, so the arc is drawn as a filled wedge in the
        // background color.
        if (emoji) {
            paint.color = 0xFFFFF4E8.toInt()
            canvas.drawCircle(width * 0.74f, height * 0.34f, width * 0.13f, paint)
            paint.color = item.background
            canvas.drawCircle(width * 0.70f, height * 0.33f, 6f, paint)
            canvas.drawCircle(width * 0.78f, height * 0.33f, 6f, paint)
            canvas.drawArc(width * 0.68f, height * 0.34f, width * 0.80f, height * 0.46f, 15f, 150f, false, paint)
            canvas.drawRoundRect(width * 0.60f, height * 0.48f, width * 0.88f, height * 0.76f, 20f, 20f, paint)
        }

        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = (width * 0.085f).coerceIn(22f, 46f)
        canvas.drawText(item.title, width * 0.62f, height * 0.56f, paint)
        paint.color = 0xFFEEF6F7.toInt()
        paint.textSize = (width * 0.040f).coerceIn(13f, 23f)
        // The subtitle is cut to 26 characters so it stays on the card.
        canvas.drawText(item.subtitle.take(26), width * 0.62f, height * 0.67f, paint)
        paint.textSize = (width * 0.032f).coerceIn(11f, 18f)
        canvas.drawText("理性购彩 · 量力而行", width * 0.50f, height * 0.91f, paint)
        // Reset to LEFT because the Paint is reused and CENTER would otherwise carry into the next
        // draw.
        paint.textAlign = Paint.Align.LEFT
    }
}
