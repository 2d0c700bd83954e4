/*
 * Draws two stacked charts for a slice of timeline rows: a candlestick panel coloured by each
 * row's hit flag, and a line panel of omission counts, with period labels underneath. setTimeline
 * and setVisibleWindow store the rows and the requested window size. visibleRows derives the shown
 * slice from that window, a zoom-dependent bar width and endIndex, and both onDraw and
 * updateDescription use it. Horizontal drags move endIndex and pinches change zoom; each change
 * redraws the view and refreshes its accessibility description. Height is fixed at 430dp, while
 * width follows the parent's measure spec.
 */
package com.elvozo.app.nativeapp

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh
import kotlin.math.abs
import kotlin.math.roundToInt

class NativeCustomResearchChartView(context: Context) : View(context) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(11, 13, 20) }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(42, 171, 196, 207)
        strokeWidth = dp(1f)
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(215, 229, 232)
        textSize = dp(13f)
        typeface = android.graphics.Typeface.DEFAULT_BOLD
    }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(145, 164, 173)
        textSize = dp(10f)
    }
    private val periodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(169, 187, 196)
        textSize = dp(10f)
        textAlign = Paint.Align.CENTER
    }
    private val hitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(239, 64, 86) }
    private val missPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(37, 143, 196) }
    private val omissionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 169, 73)
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
    }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 196, 68)
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
    }
    /**
     * A drag has to travel more than this many pixels before panning starts, so a tap or a small
     * jitter does not shift the chart.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Pinch zoom multiplies the zoom captured at gesture start by the detector's scale factor and
     * clamps it to 1–2.5. For example, a start of 1.6 and a factor of 2 give 3.2, which is clamped
     * to 2.5.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Setting this flag turns off drag panning until the next DOWN, UP or CANCEL clears
            // it.
            scaling = true
            scaleStart = zoom
            return true
        }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (scaleStart * detector.scaleFactor).coerceIn(1f, 2.5f)
            invalidate()
            updateDescription()
            return true
        }
    })
    private var rows: List<NativeCustomResearchTimelineRow> = emptyList()
    /**
     * This is the requested number of periods; fewer are drawn when the width cannot fit that many
     * bars.
     */
    private var visibleWindow = 150
    /**
     * Index in rows of the newest shown period; the visible slice is taken ending here.
     */
    private var endIndex = 0
    private var zoom = 1f
    private var scaleStart = 1f
    private var scaling = false
    private var downX = 0f
    private var moved = false
    /**
     * Holds endIndex at touch-down, so each MOVE applies the total drag offset to it instead of
     * adding offsets up across events.
     */
    private var dragEndIndex = 0
    init {
        appRefresh(this) { invalidate() }
    }

    /**
     * Replaces the data, jumps to the newest row and resets zoom; an empty list gives endIndex 0
     * through coerceAtLeast.
     */
    fun setTimeline(value: List<NativeCustomResearchTimelineRow>, window: Int = visibleWindow) {
        rows = value
        visibleWindow = NativeCustomResearchWindowData.normalizeWindow(window)
        endIndex = rows.lastIndex.coerceAtLeast(0)
        zoom = 1f
        requestLayout()
        updateDescription()
        invalidate()
    }

    fun setVisibleWindow(window: Int) {
        visibleWindow = NativeCustomResearchWindowData.normalizeWindow(window)
        // Clamps endIndex so a full slice fits before it. The lower bound is the current slice
        // size minus one, and the upper bound is the last row. For example, with 200 rows and 40
        // visible, an endIndex of 10 becomes 39.
        endIndex = endIndex.coerceIn((visibleRows().size - 1).coerceAtLeast(0), rows.lastIndex.coerceAtLeast(0))
        updateDescription()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored, so height is always 430dp scaled by density.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (430f * resources.displayMetrics.density).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Theme colours are read again on every draw, so the invalidate from the appRefresh
        // callback picks up a theme change.
        val c = AppTheme.colors(context)
        backgroundPaint.color = c.panel
        gridPaint.color = c.border
        titlePaint.color = c.text
        axisPaint.color = c.muted
        periodPaint.color = c.muted

        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        val data = visibleRows()
        if (data.isEmpty()) {
            canvas.drawText("生成研究结果后显示双图", dp(16f), dp(52f), axisPaint)
            return
        }
        // Fixed vertical layout: candles span 28–215dp, omissions span 250–390dp, and period
        // labels sit at 418dp, inside the 430dp height.
        val left = dp(42f)
        val right = width - dp(12f)
        // Floored at 1dp so the per-item width stays positive when the view is narrower than its
        // margins.
        val chartWidth = (right - left).coerceAtLeast(dp(1f))
        val klineTop = dp(28f)
        val klineBottom = dp(215f)
        val omissionTop = dp(250f)
        val omissionBottom = dp(390f)
        drawGrid(canvas, left, right, klineTop, klineBottom, horizontal = 4)
        drawGrid(canvas, left, right, omissionTop, omissionBottom, horizontal = 3)
        canvas.drawText("K线图", dp(14f), dp(18f), titlePaint)
        canvas.drawText("遗漏图", dp(14f), dp(240f), titlePaint)
        drawKline(canvas, data, left, chartWidth, klineTop, klineBottom)
        drawOmission(canvas, data, left, chartWidth, omissionTop, omissionBottom)
        drawPeriods(canvas, data, left, chartWidth)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event first, so scaling and isInProgress are current
        // before the drag logic runs.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                dragEndIndex = endIndex
                moved = false
                scaling = false
                // Keeps the parent from taking over the gesture while the finger is down.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!scaling && !scaleDetector.isInProgress) {
                    val dragX = event.x - downX
                    if (!moved && abs(dragX) > touchSlop) moved = true
                    if (moved && width > 0) {
                        // Horizontal drag distance is converted into a shift of whole periods.
                        val visibleCount = visibleRows().size.coerceAtLeast(1)
                        // Moving the finger left gives a positive offset, which shows later
                        // periods. For example, at width 1080 with 40 visible, a 270px drag to the
                        // left gives 270*40/1080 = 10 periods.
                        val offset = ((downX - event.x) * visibleCount / width).roundToInt()
                        endIndex = (dragEndIndex + offset).coerceIn((visibleCount - 1), rows.lastIndex.coerceAtLeast(0))
                        invalidate()
                        updateDescription()
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                scaling = false
                moved = false
            }
        }
        // Always consumes the event, so this view receives the rest of the gesture.
        return true
    }

    private fun visibleRows(): List<NativeCustomResearchTimelineRow> {
        if (rows.isEmpty()) return emptyList()
        // Bars are 22dp times zoom, and at least 8 fit. For example, at width 1080px and density
        // 3, zoom 1 gives 66px bars, so 16 fit; zoom 2.5 gives 165px bars, so 6 fit, raised to 8.
        val barWidth = dp(22f) * zoom
        val maxVisible = (width / barWidth).toInt().coerceAtLeast(8)
        val count = minOf(visibleWindow, maxVisible)
        return NativeCustomResearchWindowData.slice(rows, count, endIndex)
    }

    private fun drawGrid(canvas: Canvas, left: Float, right: Float, top: Float, bottom: Float, horizontal: Int) {
        for (index in 0..horizontal) {
            val y = top + (bottom - top) * index / horizontal
            canvas.drawLine(left, y, right, y, gridPaint)
        }
    }

    private fun drawKline(canvas: Canvas, data: List<NativeCustomResearchTimelineRow>, left: Float, chartWidth: Float, top: Float, bottom: Float) {
        val maxValue = data.maxOfOrNull { it.high } ?: 1.0
        val minValue = data.minOfOrNull { it.low } ?: 0.0
        // Falls back to 1.0 when the slice is flat, which avoids dividing by zero.
        val range = (maxValue - minValue).takeIf { it > 0.0001 } ?: 1.0
        val itemWidth = chartWidth / data.size
        data.forEachIndexed { index, row ->
            val x = left + (index + 0.5f) * itemWidth
            val highY = yFor(row.high, minValue, range, top, bottom)
            val lowY = yFor(row.low, minValue, range, top, bottom)
            val openY = yFor(row.open, minValue, range, top, bottom)
            val closeY = yFor(row.close, minValue, range, top, bottom)
            val paint = if (row.hit) hitPaint else missPaint
            canvas.drawLine(x, highY, x, lowY, paint)
            val bodyTop = minOf(openY, closeY)
            // The body is at least 2dp tall, so a row whose open equals its close stays visible.
            val bodyBottom = maxOf(openY, closeY).coerceAtLeast(bodyTop + dp(2f))
            // The body spans 56% of the slot width.
            canvas.drawRect(x - itemWidth * 0.28f, bodyTop, x + itemWidth * 0.28f, bodyBottom, paint)
        }
    }

    private fun drawOmission(canvas: Canvas, data: List<NativeCustomResearchTimelineRow>, left: Float, chartWidth: Float, top: Float, bottom: Float) {
        // Floored at 1, which keeps the division safe and puts an all-zero series on the baseline.
        val maxOmission = data.maxOfOrNull { it.omission }?.coerceAtLeast(1) ?: 1
        val itemWidth = chartWidth / data.size
        val path = Path()
        data.forEachIndexed { index, row ->
            val x = left + (index + 0.5f) * itemWidth
            // An omission of zero maps to the bottom and the maximum maps to the top.
            val y = bottom - (row.omission.toFloat() / maxOmission) * (bottom - top)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            // Hit rows get a larger dot in the hit colour.
            canvas.drawCircle(x, y, dp(if (row.hit) 3f else 2f), if (row.hit) hitPaint else omissionPaint)
        }
        canvas.drawPath(path, omissionPaint)
        canvas.drawText("0", dp(18f), bottom + dp(3f), axisPaint)
        canvas.drawText(maxOmission.toString(), dp(13f), top + dp(4f), axisPaint)
    }

    private fun drawPeriods(canvas: Canvas, data: List<NativeCustomResearchTimelineRow>, left: Float, chartWidth: Float) {
        val itemWidth = chartWidth / data.size
        // Labels about every fifth of the slice, plus the last row. For example, 37 rows label
        // every 7th index (0, 7, …, 35) and also 36. Only the last 8 characters of each period are
        // drawn.
        val labelEvery = (data.size / 5).coerceAtLeast(1)
        data.forEachIndexed { index, row ->
            if (index % labelEvery == 0 || index == data.lastIndex) {
                val x = left + (index + 0.5f) * itemWidth
                canvas.drawText(row.period.takeLast(8), x, dp(418f), periodPaint)
            }
        }
    }

    private fun yFor(value: Double, min: Double, range: Double, top: Float, bottom: Float): Float {
        // The mapping is linear; coerceIn keeps values outside min..min+range inside the panel.
        val ratio = (value - min) / range
        return (bottom - ratio.toFloat() * (bottom - top)).coerceIn(top, bottom)
    }

    /**
     * The description states the slice size, the zoom as a percentage and the first and last
     * period, and it is rebuilt after every data, window, drag or zoom change.
     */
    private fun updateDescription() {
        val data = visibleRows()
        contentDescription = if (data.isEmpty()) {
            "自定义研究K线和遗漏图，暂无数据"
        } else {
            "自定义研究K线和遗漏图，近${data.size}期，可滑动，可缩放${(zoom * 100).roundToInt()}%，期号${data.first().period}至${data.last().period}"
        }
    }

    private fun dp(value: Float): Float {
        return value * resources.displayMetrics.density
    }
}
