/*
 * Draws a header model as one line of text inside a View and lets the user drag it sideways when
 * it is wider than the View. draw() measures the segments and stores contentWidth, which
 * onTouchEvent() uses to clamp the drag. Touches are ignored until draw() has run once.
 * scrollOffset is kept between frames, and each move calls invalidate() to redraw.
 */
package com.elvozo.app.nativeapp

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.elvozo.app.theme.AppTheme

class NativeChartHeaderPainter(private val owner: View) {
    private val density get() = owner.resources.displayMetrics.density
    /**
     * The band fits one 15sp line plus 12dp of padding, and the same value clips drawing and
     * limits where a touch can start a drag.
     */
    val height: Float get() = owner.resources.displayMetrics.scaledDensity * 15f + density * 12f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private var scrollOffset = 0f
    private var contentWidth = 0f
    private var scrolling = false
    private var previousX = 0f

    fun draw(canvas: Canvas, chartName: String, model: NativeChartHeaderModel?) {
        if (model == null || owner.width <= 0) return
        paint.textSize = owner.resources.displayMetrics.scaledDensity * 15f
        val segments = model.segments(chartName)
        val gap = paint.measureText("  ")
        val widths = segments.map { paint.measureText(it) }
        // The extra 10dp is the 5dp margin on each side, which matches the starting x below.
        contentWidth = widths.sum() + (segments.size - 1) * gap + density * 10f
        // The offset is clamped again on every draw, so a View that gets wider or a shorter text
        // never leaves the content scrolled past its end.
        val maxScroll = (contentWidth - owner.width).coerceAtLeast(0f)
        scrollOffset = scrollOffset.coerceIn(0f, maxScroll)
        // fontMetrics.top is negative, so this baseline centres the glyphs from top to bottom
        // within the header band.
        val baseline = (height - paint.fontMetrics.bottom - paint.fontMetrics.top) / 2f
        val save = canvas.save()
        canvas.clipRect(0f, 0f, owner.width.toFloat(), height)
        var x = density * 5f - scrollOffset
        segments.forEachIndexed { index, segment ->
            paint.color = if (index % 2 == 0) AppTheme.current.text else AppTheme.current.warning
            canvas.drawText(segment, x, baseline, paint)
            x += widths[index] + gap
        }
        canvas.restoreToCount(save)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A drag only starts when the press lands inside the header band after a draw; any
            // other gesture is left to the caller.
            if (contentWidth <= 0f || event.y < 0f || event.y >= height) return false
            scrolling = true
            previousX = event.x
            // The parent is stopped from intercepting the gesture, so a scrolling container does
            // not take over the horizontal drag.
            owner.parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (!scrolling) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Moving the finger left makes the offset larger, and the result is clamped to the
                // range 0 to maxScroll.
                scrollOffset = (scrollOffset + previousX - event.x).coerceIn(0f, (contentWidth - owner.width).coerceAtLeast(0f))
                previousX = event.x
                owner.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                scrolling = false
                owner.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }
}
