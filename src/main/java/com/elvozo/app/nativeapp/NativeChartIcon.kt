/*
 * A Drawable that strokes one outline icon chosen by key from a fixed table of path strings. On
 * each draw it looks up and parses the path, then maps the 24x24 path grid onto the current
 * bounds. It applies the tint and the stored opacity, and restores the canvas afterwards. setAlpha
 * and setColorFilter only store state and request a redraw. Intrinsic width and height come from
 * sizePixels, but the drawing itself always follows bounds.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser

/**
 * key must be one of the table keys. It is not checked here, so an unknown key only fails when the
 * icon is drawn.
 */
internal class NativeChartIcon(
    val key: String,
    private var tint: Int,
    private val sizePixels: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The width is in grid units, because it is applied after the canvas is scaled. With 48px
        // bounds the scale is 2, so the stroke is 3.6px on screen.
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Holds the value from setAlpha and multiplies the tint's alpha at draw time.
     */
    private var opacity = 255

    override fun draw(canvas: Canvas) {
        // An unknown key throws IllegalArgumentException here, with the key in its message.
        val pathText = requireNotNull(paths[key]) { "未知图表图标：$key" }
        // Saving and restoring to this count keeps the translate and scale from leaking into the
        // caller's canvas.
        val saveCount = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Path data is authored on a 24x24 grid
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        paint.color = tint
        // Setting the color just before this resets alpha to the tint's own value, so repeated
        // draws don't compound it. For example, a tint alpha of 255 with opacity 128 gives 128.
        paint.alpha = paint.alpha * opacity / 255
        // The path is parsed again on every draw, and a null parse result throws.
        canvas.drawPath(requireNotNull(PathParser.createPathFromPathData(pathText)), paint)
        canvas.restoreToCount(saveCount)
    }

    /**
     * The value is not clamped. It takes effect on the next draw.
     */
    override fun setAlpha(alpha: Int) {
        opacity = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Every state is reported as TRANSLUCENT, whatever the alpha or filter.
     */
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Width and height both return sizePixels, so the icon is always reported as square.
     */
    override fun getIntrinsicWidth(): Int = sizePixels

    override fun getIntrinsicHeight(): Int = sizePixels

    companion object {
        /**
         * Each value is SVG path data in 24x24 grid units, parsed by PathParser and drawn with the
         * stroke-only paint. These keys are the only values draw accepts.
         */
        private val paths = mapOf(
            "back" to "M15,5L8,12L15,19",
            "next" to "M9,5L16,12L9,19",
            "close" to "M6,6L18,18M18,6L6,18",
            "calendar" to "M5,5H19V20H5ZM8,3V7M16,3V7M5,10H19M8,13H10M14,13H16M8,16H10",
            "issue" to "M9,3L7,21M17,3L15,21M4,9H21M3,15H20",
            "draw" to "M12,3a9,9 0,1 0,0 18a9,9 0,1 0,0 -18M12,9a3,3 0,1 0,0 6a3,3 0,1 0,0 -6",
            "layers" to "M3,7L12,3L21,7L12,11ZM3,12L12,16L21,12M3,17L12,21L21,17",
            "trend" to "M3,20V5M3,20H21M6,16L10,11L14,14L20,6",
            "grid" to "M4,4H20V20H4ZM4,12H20M12,4V20",
            "statistics" to "M5,20V13H8V20M11,20V8H14V20M17,20V3H20V20",
            "sort" to "M7,4V20M3,8L7,4L11,8M14,5H21M14,11H19M14,17H17",
            "down" to "M5,9L12,16L19,9",
            "refresh" to "M4,8a9,9 0,0 1,16 -2M20,16a9,9 0,0 1,-16 2M20,2V7H15M4,22V17H9",
            "history" to "M4,8a9,9 0,1 1,-1 7M3,3V9H9M12,7V12L15,14",
            "settings" to "M3,7H8M12,7H21M3,17H14M18,17H21M10,5a2,2 0,1 0,0 4a2,2 0,1 0,0 -4M16,15a2,2 0,1 0,0 4a2,2 0,1 0,0 -4",
            "shape" to "M4,4H11V11H4ZM17,4L21,11H13ZM8,15a3,3 0,1 0,0 6a3,3 0,1 0,0 -6M15,15H21V21H15Z",
            "palette" to "M12,3C2,3 0,17 8,20C13,22 9,16 14,15C22,16 23,9 18,5C16,3 14,3 12,3ZM7,8H7.1M12,6H12.1M17,8H17.1M6,13H6.1",
            "select" to "M5,3L19,13L12,14L9,21ZM13,15L17,21",
            "line" to "M4,18L20,6",
            "arrow" to "M5,19L19,5M9,5H19V15",
            "check" to "M5,12L10,17L19,7",
            "ellipse" to "M12,5a9,7 0,1 0,0 14a9,7 0,1 0,0 -14",
            "free" to "M3,17C14,2 0,0 8,12S21,23 21,5",
            "text" to "M4,5H20M12,5V21M8,21H16",
            "undo" to "M3,10H13C23,10 23,20 15,21M8,5L3,10L8,15",
            "trash" to "M4,6H20M9,6V3H15V6M6,6L7,21H17L18,6M10,10V17M14,10V17",
            "copy" to "M8,8H21V21H8ZM16,4H4V16",
            "share" to "M12,16V3M7,8L12,3L17,8M4,13V21H20V13",
            "save" to "M12,3V16M7,11L12,16L17,11M4,17V21H20V17",
            "width" to "M3,5H21M3,12H21M3,19H21",
            "circle" to "M12,3a9,9 0,1 0,0 18a9,9 0,1 0,0 -18",
            "square" to "M4,4H20V20H4Z",
            "rectangle" to "M4,5H20V19H4Z",
            "eye" to "M2,12Q12,0 22,12Q12,24 2,12ZM12,9a3,3 0,1 0,0 6a3,3 0,1 0,0 -6",
            "zoom" to "M10,3a7,7 0,1 0,0 14a7,7 0,1 0,0 -14M15,15L21,21M7,10H13M10,7V13",
            "dash" to "M4,18L7,15M10,12L13,9M16,6L20,2",
            "atlas" to "M12,2L21,7V17L12,22L3,17V7ZM3,7L12,12L21,7M12,12V22",
            "info" to "M12,3a9,9 0,1 0,0 18a9,9 0,1 0,0 -18M12,11V17M12,7H12.1",
            "relation" to "M5,5a2,2 0,1 0,0 4a2,2 0,1 0,0 -4M19,5a2,2 0,1 0,0 4a2,2 0,1 0,0 -4M12,17a2,2 0,1 0,0 4a2,2 0,1 0,0 -4M7,8L10,17M17,8L14,17M7,7H17",
            "font" to "M4,19L10,4L16,19M6,14H14M17,10H22M20,10V19",
            "poly" to "M3,17L8,7L14,17L21,4",
            "more" to "M5,11a1,1 0,1 0,0 2a1,1 0,1 0,0 -2M12,11a1,1 0,1 0,0 2a1,1 0,1 0,0 -2M19,11a1,1 0,1 0,0 2a1,1 0,1 0,0 -2",
        )
    }
}
