/*
 * Draws a multi-period deviation chart: one bar per point, rising or falling from a centre zero
 * line, with a trend line through the points, an optional header, a caption for the latest point
 * and a few period labels. Data arrives through setSeries or updateSeries. onMeasure turns the
 * point count, zoom and crosshair mode into a per-item width that onDraw and indexFor reuse. Each
 * onDraw rebuilds plottedPositions and plottedBarBounds, and periodNear, selectionPosition and
 * selectionBounds read those afterwards, so they return nothing useful until the chart has been
 * drawn. Touches reach headerPainter before the default View handling.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh
import kotlin.math.max
import kotlin.math.min

class NativeMultiPeriodChartView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val backgroundPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
    }
    private val axisPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(125, 139, 153)
        textSize = dp(8f)
    }
    private val periodPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(169, 187, 196)
        textSize = dp(10f)
        textAlign = Paint.Align.CENTER
    }
    private val positivePaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(255, 58, 53)
    }
    private val negativePaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(22, 138, 208)
    }
    private val disappearingPositivePaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.YELLOW
    }
    private val disappearingNegativePaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.MAGENTA
    }
    private val neutralPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(197, 202, 212)
    }
    private val alertPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(32, 214, 107)
    }
    private val alertBackgroundPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(51, 32, 214, 107)
    }
    private val linePaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(214, 255, 223, 43)
        style = Paint.Style.STROKE
        strokeWidth = dp(0.4f)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val zeroPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(140, 255, 255, 255)
        strokeWidth = dp(1f)
    }
    private val crosshairPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(210, 184, 192, 202)
        strokeWidth = dp(1f)
    }
    private val selectedPaint = Paint(ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(47, 141, 244)
        style = Paint.Style.STROKE
        strokeWidth = dp(1.5f)
    }
    /**
     * Draws the header strip and takes first claim on touch events; its height also shifts the
     * plot down when chartHeader is set.
     */
    internal val headerPainter = NativeChartHeaderPainter(this)
    private var series: NativeMultiPeriodSeries? = null
    private var zoom = 1f
    /**
     * Zero means no shared width was given, and blankWidthFor then computes its own.
     */
    private var sharedRightBlankWidth = 0f
    /**
     * -1 means no selection; every reader goes through getOrNull, so an out-of-range value also
     * means no selection.
     */
    private var selectedIndex = -1
    /**
     * Null until onMeasure runs, and reset whenever zoom or crosshair mode changes, so itemWidth
     * falls back to a 16dp-based width in between.
     */
    private var measuredItemWidth: Float? = null
    private var chartHeader: NativeChartHeaderModel? = null
    private var externalCrosshair = false
    /**
     * Centre (x, y) of each point from the last draw, keyed by period; a repeated period keeps
     * only its last position.
     */
    private val plottedPositions = mutableMapOf<String, Pair<Float, Float>>()
    private val trendPath = Path()
    private val titlePaint = Paint(ANTI_ALIAS_FLAG)
    /**
     * Reuses one RectF per period across draws so drawing allocates nothing for periods already
     * seen; plottedBarBounds points to the same objects but only for the current draw.
     */
    private val barBoundsCache = mutableMapOf<String, RectF>()
    private val selectionPlotBounds = RectF()
    private val plottedBarBounds = mutableMapOf<String, RectF>()

    init {
        // Redraws whenever appRefresh fires, so the theme colours read at the start of onDraw take
        // effect.
        appRefresh { invalidate() }
    }

    /**
     * A full replacement drops any selection and always relayouts.
     */
    fun setSeries(value: NativeMultiPeriodSeries) {
        series = value
        selectedIndex = -1
        updateContentDescription()
        requestLayout()
        invalidate()
    }

    // 原地更新数据：按期号保留选中点，仅在点数变化时重排。
    fun updateSeries(value: NativeMultiPeriodSeries, lightweight: Boolean = false) {
        // Read before series is replaced; with no selection getOrNull yields null and the
        // selection stays cleared.
        val previousSelectedPeriod = series?.points?.getOrNull(selectedIndex)?.period
        val previousCount = series?.points?.size
        series = value
        // Example: period P selected at index 3, and the new list has P at index 5, so the
        // selection becomes 5; if P is gone, indexOfFirst gives -1.
        selectedIndex = previousSelectedPeriod?.let { selected ->
            value.points.indexOfFirst { it.period == selected }
        }?.takeIf { it >= 0 } ?: -1
        if (lightweight) {
            // 轻量更新不刷新 contentDescription。
            if (previousCount != value.points.size) requestLayout()
            invalidate()
            return
        }
        updateContentDescription()
        // Width in onMeasure depends on the point count, so a same-size update only needs a
        // redraw.
        if (previousCount != value.points.size) requestLayout()
        invalidate()
    }

    /**
     * When the header consumes the event, View's default handling never runs.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        headerPainter.onTouchEvent(event) || super.onTouchEvent(event)

    fun setChartHeader(value: NativeChartHeaderModel?) {
        chartHeader = value
        updateContentDescription()
        invalidate()
    }

    fun setZoom(value: Float) {
        zoom = NativeChartZoom.normalize(value)
        // Cleared so that itemWidth and hit testing don't use the width for the old zoom before
        // the next measure.
        measuredItemWidth = null
        updateContentDescription()
        requestLayout()
        invalidate()
    }

    fun setSharedRightBlankWidth(value: Float) {
        // Negative values clamp to 0, which means fall back to the computed blank. No relayout is
        // requested, so the value applies on the next measure.
        sharedRightBlankWidth = value.coerceAtLeast(0f)
    }

    private fun blankWidthFor(plotWidth: Float, count: Int): Float =
        sharedRightBlankWidth.takeIf { it > 0f }
            ?: NativeKlineRenderSpec.blankWidth(plotWidth, count)

    /**
     * Picks the column from x alone, then accepts it if the touch is within 8dp of its bar, of its
     * centre, or of either trend segment to its neighbours. Returns null before any draw, because
     * plottedPositions is empty then.
     */
    fun periodNear(x: Float, y: Float): String? {
        val data = series ?: return null
        val index = indexFor(x)
        val point = data.points.getOrNull(index) ?: return null
        val center = plottedPositions[point.period] ?: return null
        val tolerance = dp(8f)
        val plotBounds = plottedBarBounds[point.period]
        val inBar = plotBounds != null &&
            x in (plotBounds.left - tolerance)..(plotBounds.right + tolerance) &&
            y in (plotBounds.top - tolerance)..(plotBounds.bottom + tolerance)
        val atPoint = NativeChartHitTest.pointDistance(x, y, center.first, center.second) <= tolerance
        // Only the two segments that touch this point are checked; neighbours outside the list end
        // the check with false.
        val onTrend = listOf(index - 1 to index, index to index + 1).any { (leftIndex, rightIndex) ->
            val leftPeriod = data.points.getOrNull(leftIndex)?.period
            val rightPeriod = data.points.getOrNull(rightIndex)?.period
            val left = leftPeriod?.let { plottedPositions[it] } ?: return@any false
            val right = rightPeriod?.let { plottedPositions[it] } ?: return@any false
            NativeChartHitTest.segmentDistance(x, y, left.first, left.second, right.first, right.second) <= tolerance
        }
        return point.period.takeIf { inBar || atPoint || onTrend }
    }

    fun selectPeriod(period: String) {
        // An unknown period or a missing series clears the selection.
        selectedIndex = series?.points?.indexOfFirst { it.period == period } ?: -1
        invalidate()
    }

    fun setExternalCrosshair(value: Boolean) {
        // The early return avoids a needless remeasure when the mode hasn't changed.
        if (externalCrosshair == value) return
        externalCrosshair = value
        // 十字线开关影响测量的格宽，须重新测量。
        measuredItemWidth = null
        requestLayout()
        invalidate()
    }

    /**
     * Position from the most recent draw; null before the first draw or for a period that wasn't
     * plotted.
     */
    fun selectionPosition(period: String): Pair<Float, Float>? = plottedPositions[period]

    // 图表绘制区域的副本。
    fun selectionBounds(): RectF = RectF(selectionPlotBounds)

    /**
     * Deviation is stored as a fraction, so 0.034 shows as "+3.4%".
     */
    fun selectionValueLabel(period: String): String? =
        series?.points?.firstOrNull { it.period == period }
            ?.let { String.format("%+.1f%%", it.deviation * 100) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no series one slot is assumed, so the layout still gets a width.
        val count = series?.points?.size ?: 1
        val availableWidth = resources.displayMetrics.widthPixels.toFloat()
        val requestedWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            availableWidth
        } else {
            min(availableWidth, MeasureSpec.getSize(widthMeasureSpec).toFloat())
        }
        // Never narrower than 320dp, and never wider than the screen when a size is given.
        val width = max(dp(320f), requestedWidth)
        // Removes the 34dp left gutter and 12dp right margin. At density 2 and width 720px this
        // gives 720 - 68 - 24 = 628px.
        val plotWidth = width - dp(34f) - dp(12f)
        val blankWidth = blankWidthFor(plotWidth, count)
        val unitWidth = NativeKlineRenderSpec.itemWidth(
            plotWidth,
            count,
            1f,
            blankWidth,
        )
        measuredItemWidth = NativeChartZoom.canvasItemWidth(
            unitWidth,
            dp(1.5f),
            zoom,
            externalCrosshair,
        )
        // Content can exceed the screen width: with 100 points at 6px each it needs the gutter
        // plus 594px plus the blank plus the margin.
        val contentWidth = dp(34f) +
            measuredItemWidth!! * max(0, count - 1) +
            blankWidth + dp(12f)
        setMeasuredDimension(
            resolveSize(max(width, contentWidth).toInt(), widthMeasureSpec),
            resolveSize(dp(112f).toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Colours are reapplied on every draw so theme changes show without rebuilding the paints;
        // the push-signal paints always stay yellow and magenta.
        val colors = AppTheme.colors(context)
        backgroundPaint.color = colors.page
        axisPaint.color = colors.muted
        periodPaint.color = colors.muted
        zeroPaint.color = colors.muted
        crosshairPaint.color = colors.text
        positivePaint.color = NativeChartColorRoles.series(android.graphics.Color.rgb(255, 58, 53))
        negativePaint.color = NativeChartColorRoles.series(android.graphics.Color.rgb(22, 138, 208))
        disappearingPositivePaint.color = android.graphics.Color.YELLOW
        disappearingNegativePaint.color = android.graphics.Color.MAGENTA
        alertPaint.color = NativeChartColorRoles.series(android.graphics.Color.rgb(32, 214, 107))
        neutralPaint.color = colors.muted
        linePaint.color = NativeChartColorRoles.series(android.graphics.Color.rgb(255, 223, 43))
        // With no series only the paints change; the previous positions aren't cleared and nothing
        // is drawn.
        val data = series ?: return
        plottedPositions.clear()
        plottedBarBounds.clear()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        headerPainter.draw(canvas, "多期图", chartHeader)
        if (data.points.isEmpty()) {
            canvas.drawText("多期窗口需要至少${data.rollingWindow}期数据", dp(16f), dp(36f), axisPaint)
            return
        }
        val leftGutter = dp(34f)
        val headerOffset = if (chartHeader == null) 0f else headerPainter.height + dp(4f)
        // Keeps at least 18dp above the plot for the caption line even without a header.
        val top = max(headerOffset, dp(18f))
        val right = width - dp(12f)
        // Reserves the larger of 22dp or 20% of the height for period labels. At density 2 and
        // height 224px, 44.8 beats 44, so bottom is 179.2.
        val bottom = height - max(dp(22f), height * 0.2f)
        val plotHeight = (bottom - top).coerceAtLeast(1f)
        selectionPlotBounds.set(leftGutter, top, right, top + plotHeight)
        val unitWidth = itemWidth()
        val x = { index: Int -> NativeKlineRenderSpec.x(leftGutter, unitWidth, index) }
        // Zero sits mid-plot; a deviation is drawn at its normalized value times half the plot
        // height. Exactly 0 skips normalization and lands on the line.
        val zeroY = top + plotHeight / 2f
        val halfHeight = plotHeight / 2f
        val y = { deviation: Double ->
            if (deviation == 0.0) zeroY
            else zeroY - NativeMultiPeriodData.normalizedDeviation(deviation, data.hitProbability).toFloat() * halfHeight
        }
        canvas.drawLine(leftGutter, zeroY, right, zeroY, zeroPaint)
        axisPaint.textAlign = Paint.Align.LEFT
        axisPaint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("0=P0", leftGutter + dp(4f), zeroY - dp(2f), axisPaint)
        val selectedPoint = data.points.getOrNull(selectedIndex)
        // When the crosshair is drawn elsewhere, this view draws neither the lines nor the
        // selection circle.
        if (!externalCrosshair && selectedPoint != null) {
            val selectedX = x(selectedIndex)
            val selectedY = y(selectedPoint.deviation)
            canvas.drawLine(selectedX, top, selectedX, bottom, crosshairPaint)
            canvas.drawLine(leftGutter, selectedY, right, selectedY, crosshairPaint)
        }
        // Bars take 68% of a column, but never less than 1px.
        val barWidth = max(1f, unitWidth * 0.68f)
        trendPath.reset()
        data.points.forEachIndexed { index, point ->
            val cx = x(index)
            val cy = y(point.deviation)
            plottedPositions[point.period] = cx to cy
            // The alert band covers only the lower half, from the zero line to the bottom.
            if (point.missAlert) {
                val alertWidth = max(dp(0.5f), unitWidth * 0.92f)
                canvas.drawRect(
                    cx - alertWidth / 2f,
                    zeroY,
                    cx + alertWidth / 2f,
                    bottom,
                    alertBackgroundPaint,
                )
            }
            // Precedence matters: in push mode a signal point takes yellow or magenta whatever its
            // sign, and alert green applies only to points at or below zero.
            val color = when {
                data.push && point.hasSignal && point.isHit -> disappearingPositivePaint
                data.push && point.hasSignal -> disappearingNegativePaint
                point.missAlert && point.deviation <= 0 -> alertPaint
                point.deviation > 0 -> positivePaint
                point.deviation < 0 -> negativePaint
                else -> neutralPaint
            }
            // The bar spans from the zero line to the point. The 1dp floor gives a zero deviation
            // a visible sliver just under the line.
            val bounds = barBoundsCache.getOrPut(point.period) { RectF() }.apply {
                set(cx - barWidth / 2f, min(zeroY, cy), cx + barWidth / 2f, max(zeroY + dp(1f), cy))
            }
            plottedBarBounds[point.period] = bounds
            canvas.drawRect(bounds, color)
            if (index == 0) trendPath.moveTo(cx, cy) else trendPath.lineTo(cx, cy)
        }
        canvas.drawPath(trendPath, linePaint)
        // Safe to take last here because the empty case returned above.
        val latest = data.points.last()
        titlePaint.color = colors.warning
        titlePaint.textSize = dp(7.5f)
        titlePaint.typeface = Typeface.DEFAULT_BOLD
        // With an external crosshair and a header, the caption moves to the bottom edge, where the
        // period labels are not drawn.
        val latestY = if (externalCrosshair && chartHeader != null) height - dp(4f) else dp(11f)
        titlePaint.textAlign = Paint.Align.LEFT
        canvas.drawText(
            "多期 · ${data.rollingWindow}期/格",
            dp(5f),
            latestY,
            titlePaint,
        )
        titlePaint.textAlign = Paint.Align.RIGHT
        titlePaint.color = if (latest.missAlert) colors.accent else colors.text
        // Example: 3 hits in a 10-period window, probability 0.3 and deviation 0.05 read "3/10",
        // "P=30.0%" and "Δ=+5.0%", plus the miss count when alerted.
        val latestText =
            "最新 ${latest.hitPeriods}/${data.rollingWindow}  " +
                "P=${String.format("%.1f", latest.actualProbability * 100)}%  " +
                "Δ=${String.format("%+.1f", latest.deviation * 100)}%" +
                if (latest.missAlert) "  挂${latest.consecutiveMisses}绿" else ""
        canvas.drawText(latestText, right, latestY, titlePaint)
        if (!externalCrosshair) {
            if (selectedPoint != null) {
                canvas.drawCircle(x(selectedIndex), y(selectedPoint.deviation), dp(4f), selectedPaint)
            }
            // Labels sit at the first, middle and last points; distinct stops one or two points
            // from being labelled twice.
            listOf(0, data.points.size / 2, data.points.lastIndex).distinct().forEach { position ->
                canvas.drawText(
                    shortPeriod(data.points[position].period),
                    x(position),
                    height - dp(6f),
                    periodPaint,
                )
            }
        }
        // Restores the alignment and typeface changed for the zero label, so the next draw's
        // empty-data message starts from the defaults.
        axisPaint.textAlign = Paint.Align.LEFT
        axisPaint.typeface = Typeface.DEFAULT
    }

    private fun updateContentDescription() {
        val data = series ?: return
        // Header text is appended after a comma only when a header exists.
        val header = chartHeader?.text("多期图")?.let { "，$it" }.orEmpty()
        contentDescription =
            "${data.game}多期图，${data.sourceWindow}期数据，" +
                "${data.rollingWindow}期滚动窗口，理论概率${String.format("%.2f", data.hitProbability * 100)}%$header"
    }

    private fun indexFor(x: Float): Int =
        NativeKlineRenderSpec.indexAt(x, dp(34f), itemWidth())

    private fun itemWidth(): Float =
        measuredItemWidth ?: NativeChartZoom.canvasItemWidth(
            dp(16f),
            dp(1.5f),
            zoom,
            externalCrosshair,
        )

    /**
     * Keeps only the last six characters, so "123456789" is labelled "456789".
     */
    private fun shortPeriod(period: String): String =
        if (period.length > 6) period.takeLast(6) else period

    private fun dp(value: Float): Float = value * density
}
