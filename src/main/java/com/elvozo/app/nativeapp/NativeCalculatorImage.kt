/*
 * Draws a calculator ticket as a tall PNG-ready bitmap and copies it to the clipboard. `ticket`
 * first turns the ticket into a list of `Block`s: a header, then a heading, optional detail and
 * number rows for each group, then the total and a footer. It adds up the block heights and draws
 * the blocks top to bottom on a 1080-unit-wide canvas. That canvas is scaled down when needed to
 * limit the pixel count. `copy` encodes a finished bitmap as PNG and passes it to the clipboard
 * helpers.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.sqrt

/** Renders a native calculator ticket as a static bitmap image. */
object NativeCalculatorImage {
    private const val SIDE = 42
    private const val EDGE = 10

    fun ticket(ticket: NativeCalculatorTicket, palette: CalculatorPalette): Bitmap {
        val number = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = 36f
            color = palette.selected.ink
        }
        val mark = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = 39f
            color = palette.panel.ink
        }
        // Copies the colour and bold style from `mark`. Its `textScaleX` is set later, once every
        // compact row is known.
        val numeric = TextPaint(mark).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = 36f
        }
        val center = TextPaint(mark).apply {
            textSize = 36f
            textAlign = Paint.Align.CENTER
        }
        val title = TextPaint(center).apply {
            textSize = 46f
            color = palette.primary.top
        }
        val caption = TextPaint(center).apply {
            typeface = Typeface.DEFAULT
            textSize = 24f
            color = palette.muted
        }
        val total = TextPaint(number).apply {
            textAlign = Paint.Align.CENTER
            textSize = 38f
        }
        // Line heights and gaps are in unscaled 1080-wide units. The wrap width 996 equals 1080
        // minus two `SIDE` margins of 42.
        val blocks = buildList {
            add(Block(listOf("彩枢汇 · 打票号码"), title, 56, background = palette.panel.top))
            add(Block(listOf("请按彩种、玩法、倍数、资金和号码直接打票"), caption, 34, background = palette.panel.top))
            add(Block(wrapLine("彩种：${ticket.gameName}", center, 996), center, 48, 6, background = palette.panel.top))
            ticket.groups.forEach { group ->
                val groupTitle = ticket.title(group)
                val summary = ticket.summary(group)
                val head = "$groupTitle\u3000$summary"
                // If the heading does not fit in 996 units, the title and summary are wrapped
                // separately, so the summary always starts on a new line.
                val headLines = if (number.measureText(head) <= 996) listOf(head) else wrapLine(groupTitle, number, 996) + wrapLine(summary, number, 996)
                add(Block(headLines, number, 49, 10, palette.selected.top))
                group.detail?.let { add(Block(wrapLine(it, mark, 996), mark, 49)) }
                // Blank number rows give an empty list, so the block has zero height and draws
                // nothing.
                val lines = group.numberRows().takeIf(String::isNotBlank)?.lines().orEmpty()
                // Compact rows are never wrapped. They are squeezed horizontally instead, through
                // `numeric.textScaleX`.
                if (group.compact) add(Block(lines, numeric, 50, 2))
                else add(Block(lines.flatMap { wrapLine(it, mark, 996) }, mark, 52, 2))
            }
            add(Block(wrapLine(ticket.totalText(), total, 996), total, 54, 10, palette.selected.top))
            add(Block(listOf("彩枢汇 · 请以实体票内容和实际付款金额为准"), caption, 34))
        }
        val compactWidth = blocks.filter { it.paint === numeric }.flatMap { it.lines }.maxOfOrNull { numeric.measureText(it) } ?: 0f
        // Example: if the widest compact row measures 1245, the scale is 996/1245 = 0.8. With no
        // compact rows the width is 0, coerced to 1, and the scale stays 1.
        numeric.textScaleX = minOf(1f, 996f / compactWidth.coerceAtLeast(1f))
        // Adds 10 units of padding above, matching the starting `y`, and 10 below.
        val totalHeight = 20 + blocks.sumOf { it.height }
        // Keep the bitmap within roughly 32 million pixels.
        val scale = minOf(1.0, sqrt(32_000_000.0 / (1080.0 * totalHeight))).toFloat()
        // Example: a total height of 40000 gives sqrt(32e6 / 43.2e6) ≈ 0.8607, so the bitmap is
        // 930 × 34427 pixels.
        val bitmap = Bitmap.createBitmap(ceil(1080f * scale).toInt(), ceil(totalHeight * scale).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // All drawing below uses unscaled coordinates. The canvas transform maps them onto the
        // smaller bitmap.
        canvas.scale(scale, scale)
        canvas.drawColor(palette.canvas)
        val fill = Paint()
        var y = 10f
        blocks.forEach { block ->
            y += block.gap
            val blockTop = y
            y += block.lines.size * block.lineHeight
            block.background?.let {
                fill.color = it
                canvas.drawRect(30f, blockTop, 1050f, y, fill)
            }
            val x = if (block.paint.textAlign == Paint.Align.CENTER) 1080f / 2f else SIDE.toFloat()
            // Centres text vertically in each line slot, since `ascent` is negative. With a line
            // height of 49, ascent −34 and descent 9, the baseline sits (49+34−9)/2 = 37 below the
            // top.
            val baseline = blockTop + (block.lineHeight - block.paint.ascent() - block.paint.descent()) / 2f
            block.lines.forEachIndexed { index, line ->
                if (line.isNotBlank()) canvas.drawText(line, x, baseline + index * block.lineHeight, block.paint)
            }
        }
        return bitmap
    }

    /**
     * Text that fits is returned whole. Otherwise `StaticLayout` chooses the break points at
     * `width`, and each piece is trimmed, so spaces at the breaks are dropped.
     */
    private fun wrapLine(text: String, paint: TextPaint, width: Int): List<String> {
        if (paint.measureText(text) <= width) return listOf(text)
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width).build()
        return List(layout.lineCount) { line ->
            text.substring(layout.getLineStart(line), layout.getLineEnd(line)).trim()
        }
    }

    /**
     * Android ignores the quality argument for PNG. If encoding fails, `check` throws before
     * anything reaches the clipboard. The bytes are returned to the caller.
     */
    fun copy(activity: Activity, bitmap: Bitmap, label: String): ByteArray {
        val png = ByteArrayOutputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "无法编码图片" }
            output.toByteArray()
        }
        ImageClipboard.copyAndOffer(activity, ShareFileProvider.writeClipboardImage(activity, png), label)
        return png
    }

    private data class Block(
        val lines: List<String>,
        val paint: TextPaint,
        val lineHeight: Int,
        val gap: Int = 0,
        val background: Int? = null,
    ) {
        /**
         * Equals the amount the draw loop moves `y` for this block, so the summed heights size the
         * bitmap exactly.
         */
        val height get() = gap + lines.size * lineHeight
    }
}
