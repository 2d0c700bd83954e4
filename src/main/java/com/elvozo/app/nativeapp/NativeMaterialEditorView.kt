/*
 * A custom View that lays out added bitmaps in a grid of tiles, with a heading and subheading
 * above and two fixed notice lines below. onMeasure derives the height from the image count, and
 * onDraw fills the actual size. snapshot renders the current size into a new bitmap. Each setter
 * and image change calls requestLayout and invalidate, so the view is measured and drawn again.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

import kotlin.math.max
import kotlin.math.min

class NativeMaterialEditorView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val images = mutableListOf<Bitmap>()

    /**
     * The value is clamped to 1..6, so 0 becomes 1 and 9 becomes 6. This keeps the divisions by
     * columns in measure and draw non-zero.
     */
    var columns: Int = 2
        set(value) { field = value.coerceIn(1, 6); requestLayout(); invalidate() }
    /**
     * The gap is in raw pixels, not dp, clamped to 0..50.
     */
    var gap: Int = 16
        set(value) { field = value.coerceIn(0, 50); requestLayout(); invalidate() }
    var canvasColor: Int = 0xFF102A30.toInt()
        set(value) { field = value; invalidate() }
    var heading: String = "店主宣传图片"
        set(value) { field = value; invalidate() }
    var subheading: String = "用心服务 · 认真核对 · 清楚沟通"
        set(value) { field = value; invalidate() }

    fun addImage(bitmap: Bitmap) {
        images += bitmap
        requestLayout(); invalidate()
    }

    fun clearImages() {
        images.clear()
        requestLayout(); invalidate()
    }

    fun imageCount() = images.size

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: width 1080 at density 3, 2 columns, gap 16 gives tiles (1080-96-16)/2 = 484
        // wide and, by the 180dp minimum, 540 high. Three images need 2 rows, so the preferred
        // height is 462 + 1080 + 16 + 336 = 1894.
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        val tileWidth = ((measuredWidth - dp(16) * 2 - gap * (columns - 1))
            .coerceAtLeast(columns) / columns).coerceAtLeast(1)
        val tileHeight = (tileWidth * 1.05f).toInt().coerceAtLeast(dp(180))
        // Rows are rounded up, so an empty view still reserves one row.
        val rows = max(1, (images.size + columns - 1) / columns)
        val preferredHeight = dp(154) + rows * tileHeight + (rows - 1) * gap + dp(112)
        setMeasuredDimension(measuredWidth, resolveSize(preferredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(canvasColor)
        val width = width.toFloat().coerceAtLeast(1f)
        paint.color = 0xFFFFFFFF.toInt()
        paint.textSize = dp(22).toFloat()
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(heading.ifBlank { "店主宣传图片" }, dp(18).toFloat(), dp(42).toFloat(), paint)
        paint.color = 0xFFC7D5D9.toInt()
        paint.textSize = dp(13).toFloat()
        canvas.drawText(subheading.take(42), dp(18).toFloat(), dp(68).toFloat(), paint)

        val top = dp(92).toFloat()
        val margin = dp(16).toFloat()
        // In drawing, the tile size uses a fixed 16dp side margin and a minimum height of 180dp.
        val tileWidth = ((width - margin * 2 - gap * (columns - 1)) / columns).coerceAtLeast(1f)
        val tileHeight = (tileWidth * 1.05f).coerceAtLeast(dp(180).toFloat())
        // With no images, a dashed-free stroked box and a centered prompt fill the area. The text
        // align is reset to LEFT afterwards because the paint is shared with later text.
        if (images.isEmpty()) {
            paint.style = Paint.Style.STROKE
            paint.color = 0xFF71868C.toInt()
            paint.strokeWidth = dp(2).toFloat()
            canvas.drawRect(margin, top, width - margin, height - dp(80).toFloat(), paint)
            paint.style = Paint.Style.FILL
            paint.textSize = dp(17).toFloat()
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText("选择素材或上传图片开始编辑", width / 2f, height * 0.52f, paint)
            paint.textAlign = Paint.Align.LEFT
        } else {
            images.forEachIndexed { index, bitmap ->
                val col = index % columns
                val row = index / columns
                val left = margin + col * (tileWidth + gap)
                val tileTop = top + row * (tileHeight + gap)
                paint.color = 0xFFFFFFFF.toInt()
                canvas.drawRoundRect(RectF(left, tileTop, left + tileWidth, tileTop + tileHeight), dp(8).toFloat(), dp(8).toFloat(), paint)
                // The bitmap is scaled to fit inside the tile minus 12px and centered. Example: a
                // 532x558 tile at density 3 leaves 496x522, so a 1000x500 bitmap scales by
                // min(0.496, 1.044) = 0.496 and is drawn at 496x248.
                val inner = min((tileWidth - dp(12)) / bitmap.width, (tileHeight - dp(12)) / bitmap.height)
                val targetWidth = bitmap.width * inner
                val targetHeight = bitmap.height * inner
                canvas.drawBitmap(bitmap, null, RectF(left + (tileWidth - targetWidth) / 2, tileTop + (tileHeight - targetHeight) / 2, left + (tileWidth + targetWidth) / 2, tileTop + (tileHeight + targetHeight) / 2), paint)
            }
        }

        paint.color = 0xFFFFD870.toInt()
        paint.textSize = dp(13).toFloat()
        canvas.drawText("理性购彩 · 量力而行 · 未成年人不得购彩", dp(18).toFloat(), height - dp(42).toFloat(), paint)
        paint.color = 0xFF91A5AA.toInt()
        paint.textSize = dp(11).toFloat()
        canvas.drawText("图片用于宣传与信息核对，不承诺中奖", dp(18).toFloat(), height - dp(18).toFloat(), paint)
    }

    /**
     * The snapshot is only as large as the current layout, at least 1x1, so call it after the view
     * has been measured.
     */
    fun snapshot(): Bitmap {
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Converts dp to px and rounds to the nearest pixel, so 13dp at density 2.625 gives 34.6,
     * which becomes 34.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
