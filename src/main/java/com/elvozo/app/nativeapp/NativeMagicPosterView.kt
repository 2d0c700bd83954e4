/*
 * Shows one poster bitmap scaled to fill the view, with its height following the bitmap's aspect
 * ratio. The view owns the bitmaps it is given: show and clear recycle them, and snapshot returns
 * a copy.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class NativeMagicPosterView(context: Context) : View(context) {
    private var image: Bitmap? = null
    private var export: Bitmap? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bounds = RectF()

    init {
        setBackgroundColor(Color.WHITE)
        contentDescription = "魔图预览"
    }

    fun show(value: NativeMagicImage) {
        // Recycles the earlier bitmaps, so callers must not reuse them.
        clear()
        image = value.bitmap
        export = value.exportBitmap
        contentDescription = value.metadata.optString("ariaLabel", "魔图预览")
        // The height depends on the new image, so layout must run again.
        requestLayout()
        invalidate()
    }

    fun clear() {
        image?.recycle()
        export?.recycle()
        image = null
        export = null
        requestLayout()
        invalidate()
    }

    fun snapshot(): Bitmap? = (export ?: image)?.copy(Bitmap.Config.ARGB_8888, false)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val source = image
        // For example, width 1080 and a 1000x1500 image give 1620; with no image the height is
        // 1440.
        val heightFromRatio = if (source != null) measuredWidth * source.height / source.width else measuredWidth * 4 / 3
        setMeasuredDimension(measuredWidth, resolveSize(heightFromRatio, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        // Stretches the whole bitmap into bounds; the export bitmap is never drawn.
        image?.let { canvas.drawBitmap(it, null, bounds, paint) }
    }
}
