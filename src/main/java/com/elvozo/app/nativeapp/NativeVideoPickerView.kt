/*
 * Renders a poster-like frame for a video ticket: a scene-dependent diagonal gradient, decorative
 * bubbles, the game title and period, a cream card listing up to eight number lines, a budget
 * summary and a footer notice. show stores the ticket and scene, sets the accessibility
 * description from ticket.valid and invalidates, and onDraw draws nothing until a ticket has been
 * given. One shared Paint is reconfigured step by step, so each element sets its own color and
 * size before drawing.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

internal class NativeVideoPickerView(context: Context) : View(context) {
    private var ticket: NativeVideoTicket? = null
    /**
     * Scenes not named in onDraw, this default included, use the else palette.
     */
    private var scene = "dance"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun show(ticket: NativeVideoTicket, scene: String) {
        this.ticket = ticket
        this.scene = scene
        contentDescription = if (ticket.valid) {
            "${ticket.gameName}视频选号当前帧"
        } else {
            "视频选号错误"
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val value = ticket ?: return
        val colors = when (scene) {
            "neon" -> intArrayOf(0xFF061B38.toInt(), 0xFF5533A8.toInt(), 0xFF15D9D2.toInt())
            "comic" -> intArrayOf(0xFF073D69.toInt(), 0xFF18A4C7.toInt(), 0xFFF4DB55.toInt())
            "celebration" -> intArrayOf(0xFF67121B.toInt(), 0xFFDC3030.toInt(), 0xFFF6C54B.toInt())
            "funny" -> intArrayOf(0xFF4B1812.toInt(), 0xFFD35D1F.toInt(), 0xFFFFD45E.toInt())
            else -> intArrayOf(0xFF35115F.toInt(), 0xFFD52A76.toInt(), 0xFFFFB23D.toInt())
        }
        // Clamping to 1 keeps the gradient and the bubble modulus from working with a zero size
        // before layout.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        paint.shader = LinearGradient(0f, 0f, w, h, colors[0], colors[1], Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // The shader must be cleared, because while it is set it overrides the solid colors used
        // below.
        paint.shader = null

        // Translucent decorative bubbles over the gradient
        paint.color = 0x35FFFFFF
        repeat(12) { index ->
            val x = (w * .12f + index * 97f) % w
            val y = h * .17f + (index * 83f) % (h * .62f)
            canvas.drawCircle(x, y, 7f + (index % 4) * 3f, paint)
        }

        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.color = 0xFFFFF7DE.toInt()
        // Text sizes scale with the width but are clamped; a 400px view gives 22px here.
        paint.textSize = (w * .055f).coerceIn(20f, 34f)
        canvas.drawText("彩枢汇 · 公益视频选号", w / 2f, h * .07f, paint)
        paint.textSize = (w * .105f).coerceIn(34f, 72f)
        canvas.drawText(value.gameName, w / 2f, h * .15f, paint)
        paint.color = 0xFFFFE29A.toInt()
        paint.textSize = (w * .04f).coerceIn(16f, 28f)
        canvas.drawText("${value.period}期 · ${value.playName}", w / 2f, h * .2f, paint)

        val cardLeft = w * .05f
        val cardRight = w * .95f
        val cardTop = h * .24f
        val cardBottom = h * .79f
        paint.color = 0xFFFFFAF0.toInt()
        canvas.drawRoundRect(cardLeft, cardTop, cardRight, cardBottom, 20f, 20f, paint)
        paint.color = 0xFF6C261C.toInt()
        paint.textSize = (w * .045f).coerceIn(18f, 34f)
        canvas.drawText("截图瞬间号码 · 可直接核对打票", w / 2f, h * .3f, paint)
        paint.color = 0xFF63291F.toInt()
        paint.textSize = (w * .052f).coerceIn(22f, 40f)
        // At most eight lines are drawn, starting at 40% of the height and spaced 7% of the height
        // apart, but never less than 34px, unless that would push a line past the card's bottom.
        val safeLines = value.lines.take(8)
        val lineStep = minOf((h * .07f).coerceAtLeast(34f), (cardBottom - h * .4f) / safeLines.size)
        safeLines.forEachIndexed { index, line ->
            canvas.drawText(line, w / 2f, h * .4f + (index * lineStep), wTextPaint(w, line))
        }
        paint.color = 0xFFF7E6B5.toInt()
        paint.textSize = (w * .035f).coerceIn(14f, 24f)
        canvas.drawText(
            "预算 ${value.budget}元  ·  ${value.units}注  ·  ${value.multiplier}倍  ·  实付${value.amount}元",
            w / 2f,
            h * .84f,
            paint
        )
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = (w * .032f).coerceIn(12f, 20f)
        canvas.drawText("画面号码仅供核对 · 理性购彩 · 未成年人不得购彩", w / 2f, h * .93f, paint)
        // Alignment is reset to left so the shared paint does not stay centered after drawing.
        paint.textAlign = Paint.Align.LEFT
    }

    /**
     * Works on a copy so the shared paint keeps its size; on a 500px view it starts at 26px and
     * shrinks 1px at a time while the line is wider than 410px, stopping at 15px even if the text
     * still overflows.
     */
    private fun wTextPaint(width: Float, text: String): Paint {
        val textPaint = Paint(paint)
        textPaint.textSize = (width * .052f).coerceIn(18f, 40f)
        // Shrink the text until it fits within 82% of the width, but not below 15px
        while (textPaint.measureText(text) > width * .82f && textPaint.textSize > 15f) {
            textPaint.textSize -= 1f
        }
        return textPaint
    }
}
