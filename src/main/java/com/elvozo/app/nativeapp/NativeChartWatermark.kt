/*
 * The faint app-name watermark drawn in the middle of a K-line chart.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/**
 * Draws a faint bold label centred on a chart canvas, using a paint built by createPaint.
 */
object NativeChartWatermark {
    private const val TEXT = "彩枢汇"

    fun createPaint(density: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(28, 128, 128, 128)
        textSize = 28f * density
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    fun draw(canvas: Canvas, width: Int, height: Int, density: Float, paint: Paint) {
        if (width <= 0 || height <= 0) return
        // Ascent is negative, so this centres the glyphs vertically on the canvas midline.
        val y = height / 2f - (paint.ascent() + paint.descent()) / 2f
        // On short views the baseline still sits at least the text size plus 4 dp down, e.g. 32 px
        // at density 1.
        canvas.drawText(TEXT, width / 2f, y.coerceAtLeast(paint.textSize + 4f * density), paint)
    }
}
