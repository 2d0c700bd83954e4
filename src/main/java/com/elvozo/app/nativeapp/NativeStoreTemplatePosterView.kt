/*
 * Renders a store template poster onto a canvas, either in the view's own onDraw or into an
 * offscreen bitmap through snapshot, with both paths sharing one render routine. show stores the
 * template and draft that render reads, and until both are set render paints only white. The
 * layout scales with width and height: an accent band, a grey rounded panel holding the wrapped
 * title, subtitle and body, then a footer and fitted small print. One Paint is reused and mutated
 * between blocks, so each block sets its own typeface, color and size before drawing.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class NativeStoreTemplatePosterView(context: Context) : View(context) {
    private var template: NativeStoreTemplate? = null
    private var draft: NativeStoreTemplateDraft? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun show(template: NativeStoreTemplate, draft: NativeStoreTemplateDraft) {
        this.template = template
        this.draft = draft
        contentDescription = "${template.title}预览"
        // The new title and body can change what is drawn, so layout and redraw are both
        // requested.
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        render(canvas, width, height)
    }

    private fun render(canvas: Canvas, canvasWidth: Int, canvasHeight: Int) {
        val poster = template ?: run {
            canvas.drawColor(Color.WHITE)
            return
        }
        val content = draft ?: run {
            canvas.drawColor(Color.WHITE)
            return
        }
        // A view that has not been laid out reports 0, and clamping to 1 keeps every proportional
        // size positive.
        val w = canvasWidth.toFloat().coerceAtLeast(1f)
        val h = canvasHeight.toFloat().coerceAtLeast(1f)
        canvas.drawColor(Color.WHITE)

        val pad = w * 0.06f
        val left = w * 0.1f
        val contentW = w * 0.8f
        // Landscape uses smaller width factors, and the clamp bounds the result; for example, a
        // 1080-wide portrait canvas gives 1080 × 0.064 ≈ 69.1, which clamps to 62.
        val titleSize = (w * if (content.landscape) 0.047f else 0.064f).coerceIn(28f, 62f)
        val subtitleSize = (w * if (content.landscape) 0.027f else 0.036f).coerceIn(18f, 34f)
        val bodySize = (w * if (content.landscape) 0.023f else 0.031f).coerceIn(17f, 30f)

        paint.style = Paint.Style.FILL
        paint.color = content.accent
        canvas.drawRect(0f, 0f, w, h * 0.095f, paint)

        paint.color = Color.rgb(244, 246, 248)
        canvas.drawRoundRect(RectF(pad, h * 0.15f, w - pad, h * 0.77f), w * 0.018f, w * 0.018f, paint)

        paint.typeface = Typeface.DEFAULT_BOLD
        paint.color = Color.rgb(28, 34, 40)
        paint.textSize = titleSize
        var y = h * 0.24f
        y = drawWrapped(canvas, content.title, left, y, contentW, paint, 2, titleSize * 1.22f)

        paint.typeface = Typeface.DEFAULT
        paint.color = content.accent
        paint.textSize = subtitleSize
        // Each drawWrapped returns the baseline after its last line, so the subtitle and body
        // stack below whatever the title actually used.
        y = drawWrapped(canvas, content.subtitle, left, y + subtitleSize * 0.5f, contentW, paint, 2, subtitleSize * 1.35f)

        paint.color = Color.rgb(69, 77, 86)
        paint.textSize = bodySize
        val bodyStart = y + bodySize * 0.85f
        // The body's line cap comes from its start, a limit at 72% of height and the 1.55× line
        // step, with 7 or 11 passed for landscape or portrait.
        val bodyLines = NativeStoreTemplatePosterLayout.bodyMaxLines(
            bodyStart,
            h * 0.72f,
            bodySize * 1.55f,
            if (content.landscape) 7 else 11,
        )
        drawWrapped(canvas, content.body, left, bodyStart, contentW, paint, bodyLines, bodySize * 1.55f)

        paint.color = Color.rgb(28, 34, 40)
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = (w * 0.026f).coerceIn(17f, 27f)
        drawWrapped(
            canvas,
            content.footer.ifBlank { "示例门店" },
            left,
            h * 0.805f,
            contentW,
            paint,
            2,
            paint.textSize * 1.2f,
        )

        paint.typeface = Typeface.DEFAULT
        paint.color = Color.rgb(103, 113, 124)
        paint.textSize = (w * 0.018f).coerceIn(13f, 20f)
        // drawFittedText lowers paint.textSize in place, so the privacy label starts from whatever
        // size the rights label left, and the size is set again before the final line.
        drawFittedText(canvas, poster.rightsLabel, left, h * 0.89f, contentW, paint, 11f)
        drawFittedText(canvas, poster.privacyLabel, left, h * 0.92f, contentW, paint, 11f)
        paint.color = content.accent
        paint.textSize = (w * 0.017f).coerceIn(12f, 19f)
        drawFittedText(
            canvas,
            "理性购彩 · 量力而行 · 未成年人不得购彩 · 不承诺中奖",
            left,
            h * 0.965f,
            contentW,
            paint,
            10f,
        )
    }

    fun snapshot(width: Int, height: Int): Bitmap {
        // Zero or negative sizes fail here with IllegalArgumentException before any bitmap is
        // allocated.
        require(width > 0 && height > 0) { "海报尺寸无效" }
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val graphics = Canvas(image)
        // The bitmap is drawn at the requested size, independent of this view's own width and
        // height.
        render(graphics, width, height)
        return image
    }

    private fun drawWrapped(
        canvas: Canvas,
        text: String,
        left: Float,
        top: Float,
        maxWidth: Float,
        paint: Paint,
        maxLines: Int,
        lineHeight: Float,
    ): Float {
        var y = top
        val lines = mutableListOf<String>()
        // Each source line wraps separately and character by character, so text without spaces
        // still breaks.
        text.lines().forEach { source ->
            var line = ""
            source.forEach { next ->
                val candidate = line + next
                // The non-empty check places a single character wider than maxWidth on its own
                // line instead of emitting an empty line.
                if (line.isNotEmpty() && paint.measureText(candidate) > maxWidth) {
                    lines.add(line)
                    line = next.toString()
                } else {
                    line = candidate
                }
            }
            // A non-empty source always leaves a non-empty line, so the else branch only keeps
            // blank source lines as paragraph gaps.
            if (line.isNotEmpty()) lines.add(line) else if (source.isEmpty()) lines.add("")
        }
        val visibleLines = lines.take(maxLines).toMutableList()
        // When lines were dropped, the last visible line is forced to end in "..." even if it
        // already fits.
        if (lines.size > maxLines && visibleLines.isNotEmpty()) {
            visibleLines[visibleLines.lastIndex] = ellipsize(visibleLines.last(), maxWidth, paint, forceSuffix = true)
        }
        visibleLines.forEach { line ->
            canvas.drawText(line, left, y, paint)
            y += lineHeight
        }
        // If maxLines is 0, nothing is drawn and top is returned unchanged.
        return y
    }

    private fun drawFittedText(
        canvas: Canvas,
        text: String,
        left: Float,
        baseline: Float,
        maxWidth: Float,
        paint: Paint,
        minimumTextSize: Float,
    ) {
        // Shrinks one unit at a time down to the minimum, and any text still too wide is truncated
        // by ellipsize.
        while (paint.textSize > minimumTextSize && paint.measureText(text) > maxWidth) {
            paint.textSize = (paint.textSize - 1f).coerceAtLeast(minimumTextSize)
        }
        canvas.drawText(ellipsize(text, maxWidth, paint), left, baseline, paint)
    }

    private fun ellipsize(text: String, maxWidth: Float, paint: Paint, forceSuffix: Boolean = false): String {
        if (!forceSuffix && paint.measureText(text) <= maxWidth) return text
        var end = text.length
        // Characters are removed until the prefix plus "..." fits, and the result can be just
        // "..." when end reaches 0.
        while (end > 0 && paint.measureText(text.substring(0, end) + "...") > maxWidth) {
            end -= 1
        }
        return text.substring(0, end) + "..."
    }
}
