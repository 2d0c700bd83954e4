/*
 * Draws a sample of a trend-annotation style on a Canvas: a horizontal line in the style's line
 * color and width, then the text "258" centered below it in its text color, size and typeface. The
 * height grows with the text size, and both colors are parsed on every draw.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.elvozo.app.theme.appBackground

/**
 * 用 Canvas 绘制的标注样式预览，展示线宽、线色、字色和字号。
 */
class NativeChartStylePreview(
  context: Context,
  val style: NativeDesktopTrendStyle,
  p: NativeChartPalette
) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    // A 64 dp base plus the text size in scaled pixels; for example, size 14 at scaledDensity 2
    // adds 28 px.
    minimumHeight = NativeChartSettingsUi.dp(context, HEIGHT_DP) + (style.size * resources.displayMetrics.scaledDensity).toInt()
    appBackground(this) { NativeChartSettingsUi.surface(p.background, NativeChartSettingsUi.dp(context, 12)) }
    contentDescription = "标注预览：线色${style.lineColor}，字色${style.textColor}，线宽${style.width}，字号${style.size}"
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val density = resources.displayMetrics.density
    paint.color = Color.parseColor(style.lineColor)
    paint.strokeWidth = style.width * density
    // The line spans the middle 70% of the view width.
    val left = width * 0.15f
    val right = width * 0.85f
    val lineY = LINE_Y_DP * density
    canvas.drawLine(left, lineY, right, lineY, paint)
    paint.color = Color.parseColor(style.textColor)
    paint.textSize = style.size * resources.displayMetrics.scaledDensity
    paint.typeface = style.typeface(context)
    paint.textAlign = Paint.Align.CENTER
    // fontMetrics.top is negative, so subtracting it moves the baseline down until the glyph tops
    // sit near 40 dp.
    val textY = TEXT_Y_DP * density - paint.fontMetrics.top
    canvas.drawText("258", width / 2f, textY, paint)
  }

  private companion object {
    const val HEIGHT_DP = 64
    const val LINE_Y_DP = 22f
    const val TEXT_Y_DP = 40f
  }
}
