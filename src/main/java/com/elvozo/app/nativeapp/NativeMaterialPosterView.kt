/*
 * Draws a text-only promotional poster onto a Canvas from a NativeMaterialCard, an optional period
 * string and a list of values. Callers pass data through show, which stores it and requests a
 * redraw. onDraw then reads that stored state and places each element at fractions of the view's
 * width and height, so the layout scales with view size. Until show is first called, onDraw paints
 * only a flat fill.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

class NativeMaterialPosterView(context: Context) : View(context) {
  private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
  private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var card: NativeMaterialCard? = null
  private var period: String? = null
  private var values: List<String> = emptyList()

  /**
   * Sets the accessibility description from the card title, then invalidates so onDraw repaints
   * with the new state.
   */
  fun show(card: NativeMaterialCard, period: String? = null, values: List<String> = emptyList()) {
    this.card = card
    this.period = period
    this.values = values
    contentDescription = "${card.title}预览"
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val item = card ?: run { canvas.drawColor(0xFFECF2F1.toInt()); return }
    // Width and height are forced to at least 1, so positions stay valid before layout, when both
    // are zero.
    val w = width.toFloat().coerceAtLeast(1f)
    val h = height.toFloat().coerceAtLeast(1f)
    canvas.drawColor(item.background)
    bodyPaint.color = item.accent
    canvas.drawRect(0f, 0f, w, h * .08f, bodyPaint)
    bodyPaint.color = Color.WHITE
    titlePaint.color = Color.WHITE
    // The title size is 7.5% of the width, clamped to 22 to 46 pixels. For example, a 400-wide
    // view gives 30, and a 1000-wide view is capped at 46.
    titlePaint.textSize = (w * .075f).coerceIn(22f, 46f)
    canvas.drawText(item.title, w * .07f, h * .25f, titlePaint)
    bodyPaint.color = 0xFFD6E4E7.toInt()
    bodyPaint.textSize = (w * .035f).coerceIn(13f, 22f)
    canvas.drawText(item.subtitle, w * .07f, h * .34f, bodyPaint)
    // With no game the line shows a fixed label. Otherwise nextDraw chooses between the upcoming
    // and the latest period, and a null period shows a loading placeholder.
    val status = when {
      item.game == null -> "店主助手 · 原生素材"
      item.nextDraw -> "下一期 ${period ?: "读取中…"}"
      else -> "最新开奖 ${period ?: "读取中…"}"
    }
    bodyPaint.color = item.accent
    bodyPaint.textSize = (w * .045f).coerceIn(16f, 28f)
    canvas.drawText(status, w * .07f, h * .48f, bodyPaint)
    if (values.isNotEmpty()) {
      bodyPaint.color = Color.WHITE
      bodyPaint.textSize = (w * .075f).coerceIn(22f, 42f)
      // At most ten values are drawn, joined by two spaces on one line.
      canvas.drawText(values.take(10).joinToString("  "), w * .07f, h * .66f, bodyPaint)
    } else {
      bodyPaint.color = 0xFFEEF6F7.toInt()
      bodyPaint.textSize = (w * .045f).coerceIn(16f, 28f)
      canvas.drawText(if (item.game == null) "合规宣传 · 清楚沟通" else "开奖结果以官方公告为准", w * .07f, h * .66f, bodyPaint)
    }
    bodyPaint.color = 0xFFD6E4E7.toInt()
    bodyPaint.textSize = (w * .03f).coerceIn(12f, 18f)
    // Both footer lines use the smallest text size, at 88% and 94% of the height.
    canvas.drawText("理性购彩 · 量力而行 · 未成年人不得购彩", w * .07f, h * .88f, bodyPaint)
    canvas.drawText("图片用于宣传与信息核对，不承诺中奖", w * .07f, h * .94f, bodyPaint)
  }
}
