/*
 * Turns closing values and indicator settings into drawable line series, then maps bars and series
 * onto a shared price axis and a pixel grid. Callers build the series first and pass them with the
 * bars to axis, so the scale spans both. y converts prices to vertical pixels, while blankWidth,
 * itemWidth and x place bars horizontally and indexAt maps a touch x back to a bar index.
 */
package com.elvozo.app.nativeapp

import kotlin.math.max
import kotlin.math.roundToInt

internal object NativeKlineRenderSpec {
    val ZERO_DASH_DP = listOf(4f, 4f)
    val EMA_DASH_DP = listOf(5f, 3f)
    const val MOBILE_BAR_WIDTH_RATIO = 0.72f
    const val MOBILE_MIN_BAR_HEIGHT_DP = 1.5f
    const val MOBILE_SERIES_STROKE_SCALE = 0.42f
    const val MOBILE_DASH_SCALE = 0.6f
    const val GRID_INTERVALS = 4
    const val VERTICAL_COVERAGE = 0.96f
    const val RIGHT_BLANK_PERIODS = 3

    fun series(
        closingValues: List<Double>,
        settings: NativeChartIndicatorSettings,
    ): List<NativeKlineRenderSeries> = buildList {
        // Bollinger bands add three series in upper, middle and lower order, each drawn from the
        // same band list.
        if (settings.boll.enabled) {
            val period = settings.boll.period
            val bands = NativeKlineData.bollinger(closingValues, period)
            val color = settings.boll.color
            add(NativeKlineRenderSeries(NativeKlineSeriesKind.BOLL_UPPER, "BOLL${period}UP", color, bands.map { it?.upper }, 1.7f))
            add(NativeKlineRenderSeries(NativeKlineSeriesKind.BOLL_MIDDLE, "BOLL$period", settings.boll.color, bands.map { it?.middle }, 1.5f))
            add(NativeKlineRenderSeries(NativeKlineSeriesKind.BOLL_LOWER, "BOLL${period}DN", settings.boll.color, bands.map { it?.lower }, 1.7f))
        }
        settings.ma.filter { it.enabled }.forEach { moving ->
            add(NativeKlineRenderSeries(NativeKlineSeriesKind.MA, "MA${moving.period}", moving.color, NativeKlineData.movingAverage(closingValues, moving.period), 1.8f))
        }
        // Only EMA series carry a dash pattern; BOLL and MA series are drawn solid.
        settings.ema.filter { it.enabled }.forEach { ema ->
            add(NativeKlineRenderSeries(NativeKlineSeriesKind.EMA, "EMA${ema.period}", ema.color, NativeKlineData.exponentialMovingAverage(closingValues, ema.period), 2.0f, EMA_DASH_DP))
        }
    }

    fun axis(bars: List<NativeKlineBar>, series: List<NativeKlineRenderSeries>): NativeKlineAxis {
        // Non-finite and null indicator values are dropped so they cannot stretch the axis; bar
        // start and end always count.
        val values = bars.flatMap { listOf(it.start, it.end) } + series.flatMap { item -> item.values.filterNotNull().filter(Double::isFinite) }
        val minimum = values.minOrNull() ?: 0.0
        val maximum = values.maxOrNull() ?: 1.0
        // The span is at least 1, so flat or empty data never divides by zero; with no values at
        // all the axis runs from 0 to 1.
        val range = max(1.0, maximum - minimum)
        return NativeKlineAxis(minimum, maximum, range, (minimum + maximum) / 2.0)
    }

    fun ticks(axis: NativeKlineAxis): List<Double> =
        (0..GRID_INTERVALS).map { index -> axis.minimum + axis.range * index / GRID_INTERVALS }

    /**
     * The axis center lands mid-plot and the full range fills 96% of the height; for example a
     * value at the maximum sits 0.48 × plotHeight above the middle.
     */
    fun y(value: Double, top: Float, plotHeight: Float, axis: NativeKlineAxis): Float =
        top + plotHeight / 2f - ((value - axis.center) * plotHeight * VERTICAL_COVERAGE / axis.range).toFloat()

    /**
     * Example: plotWidth 300 and count 10 give 300 × 3 / 12 = 75 of right blank.
     */
    fun blankWidth(plotWidth: Float, count: Int): Float = plotWidth * RIGHT_BLANK_PERIODS / max(1, count + 2)

    fun itemWidth(plotWidth: Float, count: Int, zoom: Float): Float =
        itemWidth(plotWidth, count, zoom, blankWidth(plotWidth, count))

    /**
     * Example: (300 − 75) / 9 = 25 per item at zoom 1; the width is at least 1 before dividing,
     * and the divisor is at least 1.
     */
    fun itemWidth(plotWidth: Float, count: Int, zoom: Float, blankWidth: Float): Float =
        (plotWidth - blankWidth).coerceAtLeast(1f) / max(1, count - 1) * zoom

    /**
     * Inverse of x, rounding to the nearest index; the result can fall outside the bar list.
     */
    fun indexAt(x: Float, left: Float, itemWidth: Float): Int = ((x - left) / itemWidth).roundToInt()

    fun x(left: Float, itemWidth: Float, index: Int): Float = left + itemWidth * index

    fun mobileBarWidth(itemWidth: Float): Float = max(1f, itemWidth * MOBILE_BAR_WIDTH_RATIO)

    fun barGeometry(
        centerX: Float,
        startY: Float,
        endY: Float,
        isHit: Boolean,
        width: Float,
        minimumHeight: Float,
    ): NativeKlineBarGeometry {
        val height = max(minimumHeight, kotlin.math.abs(endY - startY))
        // Hit bars extend upward from startY, all others downward, with height never below
        // minimumHeight.
        val top = if (isHit) startY - height else startY
        return NativeKlineBarGeometry(
            left = centerX - width / 2f,
            top = top,
            right = centerX + width / 2f,
            bottom = top + height,
        )
    }

    fun mobileSeriesStrokeWidth(strokeWidthDp: Float): Float = strokeWidthDp * MOBILE_SERIES_STROKE_SCALE

    fun mobileDashDp(dashDp: List<Float>): List<Float> = dashDp.map { it * MOBILE_DASH_SCALE }
}
