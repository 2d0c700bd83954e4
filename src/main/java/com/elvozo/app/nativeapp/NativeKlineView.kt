/*
 * Draws a scrollable K-line chart on a Canvas and turns touch and hover input into bar selection.
 * Setters store the report, header, indicators and zoom, then request layout or a redraw.
 * onMeasure works out a per-bar item width from the display width, zoom and bar count, and caches
 * it. onDraw reads that width, paints the bars and indicator lines, and records where each bar and
 * line segment landed. The touch, hover and periodNear code then hit-tests against those recorded
 * positions, so hit results always match the most recent draw.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh
import kotlin.math.min

class NativeKlineView(context: Context) : View(context) {
  private val density = resources.displayMetrics.density
  private val gridPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(42, 150, 156, 170)
      strokeWidth = dp(0.5f)
      // The dash and gap lengths are scaled with dp. On a density-3 screen this gives 9px dashes
      // and 15px gaps.
      pathEffect = DashPathEffect(floatArrayOf(dp(3f), dp(5f)), 0f)
    }
  private val axisPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(158, 210, 215, 224)
      textSize = dp(8f)
    }
  private val periodPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(158, 210, 215, 224)
      textSize = dp(8f)
      textAlign = Paint.Align.CENTER
    }
  private val backgroundPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
    }
  private val barHitPaint =
    Paint().apply {
      color = Color.rgb(255, 82, 91)
      strokeWidth = dp(1f)
    }
  private val barMissPaint =
    Paint().apply {
      color = Color.rgb(41, 182, 246)
      strokeWidth = dp(1f)
    }
  /**
   * These colours are set here and set again to fixed yellow and magenta at the top of every
   * onDraw. They mark bars whose hasSignal flag is set.
   */
  private val barDisappearingHitPaint =
    Paint().apply {
      color = Color.YELLOW
      strokeWidth = dp(1f)
    }
  private val barDisappearingMissPaint =
    Paint().apply {
      color = Color.MAGENTA
      strokeWidth = dp(1f)
    }
  private val zeroLinePaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(88, 210, 214, 224)
      strokeWidth = dp(0.6f)
      pathEffect =
        DashPathEffect(
          NativeKlineRenderSpec.ZERO_DASH_DP.map(::dp).toFloatArray(),
          0f,
        )
    }
  private val crosshairPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(210, 184, 192, 202)
      strokeWidth = dp(1f)
    }
  private val selectedMarkerPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.rgb(47, 141, 244)
      style = Paint.Style.STROKE
      strokeWidth = dp(1.5f)
    }
  private val tooltipBackground =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(238, 12, 17, 31) }
  private val selectionHeaderBackground =
    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(145, 12, 17, 31) }
  private val watermarkPaint =
    NativeChartWatermark.createPaint(density)
  private val tooltipTitlePaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.rgb(255, 223, 43)
      textSize = dp(11f)
      typeface = Typeface.DEFAULT_BOLD
    }
  private val tooltipTextPaint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = dp(10f)
    }
  /**
   * Header drawing and header touches are handed to this painter. onTouchEvent asks it first, and
   * its height pushes the plot top down when a chart header is set.
   */
  internal val headerPainter = NativeChartHeaderPainter(this)

  private var report: NativeKlineReport? = null
  private var chartHeader: NativeChartHeaderModel? = null
  private var indicators: NativeChartIndicatorSettings = NativeChartIndicatorSettings()
  private var zoom = 1f
  /**
   * A value of -1 means nothing is selected. Every reader uses getOrNull, so an out-of-range value
   * just draws no selection.
   */
  private var selectedIndex = -1
  private var selectionHeaderVisible = true
  private var external_crosshair = false
  private var sharedRightBlankWidth = 0f
  /**
   * This is cached by onMeasure so that drawing and hit-testing use the same item width as layout.
   * Setters that change the width clear it so the next measure recomputes it.
   */
  private var measuredItemWidth: Float? = null
  /**
   * Each entry maps a period to its plotted x and close y from the last onDraw. The map is cleared
   * at the start of every draw, and selectionPosition reads from it.
   */
  private val plottedPositions = linkedMapOf<String, Pair<Float, Float>>()
  private val selectionPlotBounds = RectF()
  /**
   * The values are the RectF objects held in barBoundsCache, so each draw reuses them instead of
   * allocating new ones.
   */
  private val plottedBarBounds = linkedMapOf<String, RectF>()
  /**
   * Each entry maps a period to the indicator line segments that end at that bar, stored as x1,
   * y1, x2, y2. periodNear uses these for its near-line test.
   */
  private val plottedSeriesSegments = linkedMapOf<String, MutableList<FloatArray>>()
  private var onBarSelected: ((NativeKlineBar) -> Unit)? = null
  private var onBarLongPressed: ((NativeKlineBar) -> Unit)? = null
  private var downX = 0f
  private var downY = 0f
  private var longPressTriggered = false
  private var longPressRunnable: Runnable? = null
  private val seriesPaintCache = HashMap<String, Paint>()
  private val seriesPathCache = HashMap<Int, Path>()
  private val barBoundsCache = HashMap<String, RectF>()

  init {
    // Each theme refresh triggers a redraw, and onDraw re-reads all paint colours from the theme.
    appRefresh { invalidate() }
  }

  fun setReport(value: NativeKlineReport) {
    report = value
    selectedIndex = -1
    updateContentDescription()
    requestLayout()
    invalidate()
  }

  /**
   * When lightweight is true, only layout and drawing are refreshed and the accessibility text
   * stays as it was. Layout is requested only when the bar count changes, because the measured
   * width depends on the count.
   */
  fun updateReport(value: NativeKlineReport, lightweight: Boolean = false) {
    val previousCount = report?.bars?.size
    val previousPeriod = report?.bars?.getOrNull(selectedIndex)?.period
    report = value
    // Keep the same period selected across data refreshes.
    selectedIndex = previousPeriod
      ?.let { period -> value.bars.indexOfFirst { it.period == period } }
      ?: -1
    if (lightweight) {
      if (previousCount != value.bars.size) requestLayout()
      invalidate()
      return
    }
    updateContentDescription()
    if (previousCount != value.bars.size) requestLayout()
    invalidate()
  }

  fun setChartHeader(value: NativeChartHeaderModel?) {
    chartHeader = value
    updateContentDescription()
    invalidate()
  }

  /**
   * Only the bar under x and its two neighbours are checked. A bar qualifies if the point falls
   * within 8dp of its body or of one of its recorded line segments. Among the candidates, the one
   * whose plotted x is closest to the touch wins. Positions come from the last draw, so this
   * returns nothing useful before the first onDraw.
   */
  fun periodNear(x: Float, y: Float): String? {
    val bars = report?.bars ?: return null
    val tolerance = dp(8f)
    val index = indexFor(x)
    return (index - 1..index + 1)
      .mapNotNull(bars::getOrNull)
      .filter { bar ->
        val rect = plottedBarBounds[bar.period]
        val inside =
          rect != null &&
          x in (rect.left - tolerance)..(rect.right + tolerance) &&
          y in (rect.top - tolerance)..(rect.bottom + tolerance)
        val nearLine =
          plottedSeriesSegments[bar.period].orEmpty().any { segment ->
            NativeChartHitTest.segmentDistance(x, y, segment[0], segment[1], segment[2], segment[3]) <= tolerance
          }
        inside || nearLine
      }
      .minByOrNull { bar ->
        kotlin.math.abs((plottedPositions[bar.period]?.first ?: x) - x)
      }
      ?.period
  }

  fun selectPeriod(period: String) {
    selectedIndex = report?.bars?.indexOfFirst { it.period == period } ?: -1
    invalidate()
  }

  fun setSelectionHeaderVisible(value: Boolean) {
    selectionHeaderVisible = value
    invalidate()
  }

  fun setExternalCrosshair(value: Boolean) {
    if (external_crosshair == value) return
    external_crosshair = value
    // The crosshair mode is passed to canvasItemWidth, so the cached width is invalid and the view
    // is re-measured.
    measuredItemWidth = null
    requestLayout()
    invalidate()
  }

  fun selectionPosition(period: String): Pair<Float, Float>? =
    plottedPositions[period]

  /**
   * A copy is returned so callers cannot change the bounds that onDraw maintains.
   */
  fun selectionBounds(): RectF = RectF(selectionPlotBounds)

  fun selectionValueLabel(period: String): String? =
    report?.bars?.firstOrNull { it.period == period }?.end?.let { value ->
      "%.1f".format(value)
    }

  fun setIndicators(value: NativeChartIndicatorSettings) {
    indicators = NativeChartIndicatorData.normalize(value)
    updateContentDescription()
    invalidate()
  }

  fun setZoom(value: Float) {
    zoom = NativeChartZoom.normalize(value)
    measuredItemWidth = null
    updateContentDescription()
    requestLayout()
    invalidate()
  }

  /**
   * This only stores the value. It takes effect the next time the width is measured or item width
   * is recomputed, and negative input is clamped to 0.
   */
  fun setSharedRightBlankWidth(value: Float) {
    sharedRightBlankWidth = value.coerceAtLeast(0f)
  }

  /**
   * A positive shared blank width takes priority. Otherwise the render spec derives one from the
   * plot width and bar count.
   */
  private fun blankWidthFor(plotWidth: Float, count: Int): Float =
    sharedRightBlankWidth.takeIf { it > 0f }
      ?: NativeKlineRenderSpec.blankWidth(plotWidth, count)

  fun setOnBarSelected(listener: ((NativeKlineBar) -> Unit)?) { onBarSelected = listener }
  fun setOnBarLongPressed(listener: ((NativeKlineBar) -> Unit)?) { onBarLongPressed = listener }

  fun setSelectedIndex(index: Int) {
    // Values are clamped to the range from -1 to the last bar index. With no report the result is
    // always -1.
    selectedIndex = index.coerceIn(-1, report?.bars?.lastIndex ?: -1)
    invalidate()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // With no report the count is 1, so width is still calculated for a single slot.
    val count = report?.bars?.size ?: 1
    // The viewport is the screen width, capped by the parent's size unless the spec is
    // UNSPECIFIED, and never smaller than 320dp.
    val viewport = resources.displayMetrics.widthPixels.toFloat()
      .let { baseWidth ->
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
          baseWidth
        } else {
          minOf(baseWidth, MeasureSpec.getSize(widthMeasureSpec).toFloat())
        }
      }
      .coerceAtLeast(dp(320f))
    // The plot leaves 34dp on the left for axis labels and 12dp on the right. These are the same
    // margins onDraw uses.
    val plotWidth = viewport - dp(34f) - dp(12f)
    val blankWidth = blankWidthFor(plotWidth, count)
    val baseItemWidth = NativeKlineRenderSpec.itemWidth(plotWidth, count, 1f, blankWidth)
    val width = NativeChartZoom.canvasItemWidth(
      baseItemWidth,
      dp(1.5f),
      zoom,
      external_crosshair,
    )
    measuredItemWidth = width
    // The width grows past the viewport when bars need more room. Example with density 3: 102px
    // left margin, plus 49 gaps of 30px for 50 bars, plus a 60px blank, plus a 36px right margin,
    // gives 1668px. That exceeds a 1080px viewport, so the content scrolls.
    val desiredWidth =
      maxOf(
        suggestedMinimumWidth.toFloat(),
        viewport,
        dp(34f) + width * (count - 1).coerceAtLeast(0) + blankWidth + dp(12f),
      )
    setMeasuredDimension(
      resolveSize(desiredWidth.toInt(), widthMeasureSpec),
      resolveSize(dp(328f).toInt(), heightMeasureSpec),
    )
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (headerPainter.onTouchEvent(event)) return true
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        downY = event.y
        // The parent is stopped from intercepting at first so that small moves stay with the
        // chart. A horizontal drag later hands control back.
        parent?.requestDisallowInterceptTouchEvent(true)
        longPressTriggered = false
        val data = report
        val index = data?.let { indexFor(event.x) } ?: -1
        if (data != null && index in data.bars.indices) {
          selectBar(index)
          val runnable = Runnable {
            longPressTriggered = true
            onBarLongPressed?.invoke(data.bars[index])
          }
          // The long-press callback fires if the finger is held for 520ms without moving more than
          // 12dp and without lifting.
          postDelayed(runnable, 520)
          longPressRunnable = runnable
        }
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        // Moves within a 12dp slop are ignored. Once past it, the pending long press is cancelled
        // and the selection follows the finger.
        if (
          kotlin.math.abs(event.x - downX) > dp(12f) ||
          kotlin.math.abs(event.y - downY) > dp(12f)
        ) {
          longPressRunnable?.let(::removeCallbacks)
          longPressRunnable = null
          // Horizontal drags go back to the parent so it can scroll.
          if (kotlin.math.abs(event.x - downX) > kotlin.math.abs(event.y - downY)) {
            parent?.requestDisallowInterceptTouchEvent(false)
          }
          report?.let { data ->
            indexFor(event.x)
              .takeIf { it in data.bars.indices }
              ?.let(::selectBar)
          }
        }
        return true
      }
      MotionEvent.ACTION_UP -> {
        longPressRunnable?.let(::removeCallbacks)
        longPressRunnable = null
        parent?.requestDisallowInterceptTouchEvent(false)
        // A tap only counts when no long press fired and the finger stayed within 12dp. selectBar
        // invalidates even when the index is unchanged.
        if (
          !longPressTriggered &&
          kotlin.math.abs(event.x - downX) <= dp(12f) &&
          kotlin.math.abs(event.y - downY) <= dp(12f)
        ) {
          report?.let { data ->
            val index = indexFor(event.x)
            if (index in data.bars.indices) selectBar(index)
          }
        }
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        longPressRunnable?.let(::removeCallbacks)
        longPressRunnable = null
        parent?.requestDisallowInterceptTouchEvent(false)
        return true
      }
    }
    return true
  }

  override fun onHoverEvent(event: MotionEvent): Boolean =
    when (event.actionMasked) {
      MotionEvent.ACTION_HOVER_MOVE -> {
        report?.let { data ->
          indexFor(event.x)
            .takeIf { it in data.bars.indices }
            ?.let(::selectBar)
        }
        true
      }
      MotionEvent.ACTION_HOVER_EXIT -> {
        // Leaving the view clears the selection directly, without calling onBarSelected.
        selectedIndex = -1
        invalidate()
        true
      }
      else -> super.onHoverEvent(event)
    }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Paint colours are re-read from the theme on every draw, so a theme change only needs an
    // invalidate.
    val appColors = AppTheme.colors(context)
    backgroundPaint.color = appColors.page
    gridPaint.color = appColors.border
    axisPaint.color = appColors.muted
    periodPaint.color = appColors.muted
    zeroLinePaint.color = appColors.muted
    crosshairPaint.color = appColors.text
    tooltipBackground.color = appColors.field
    selectionHeaderBackground.color = appColors.chartHeader
    tooltipTitlePaint.color = appColors.accent
    tooltipTextPaint.color = appColors.text
    barHitPaint.color = appColors.hit
    barMissPaint.color = appColors.miss
    barDisappearingHitPaint.color = Color.rgb(255, 255, 0)
    barDisappearingMissPaint.color = Color.rgb(255, 0, 255)
    val data = report ?: return
    // The hit-test maps are cleared before drawing so that periods which are gone no longer match.
    plottedPositions.clear()
    plottedBarBounds.clear()
    plottedSeriesSegments.clear()
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
    NativeChartWatermark.draw(canvas, width, height, density, watermarkPaint)
    headerPainter.draw(canvas, "K线图", chartHeader)
    if (data.bars.isEmpty()) {
      canvas.drawText("暂无 K 线数据", dp(16f), dp(40f), axisPaint)
      return
    }

    val left = dp(34f)
    // The plot top sits below the chart header, with a 4dp gap, when one is set. It is never less
    // than 18dp with an external crosshair or 24dp without one.
    val top = maxOf(if (chartHeader != null) headerPainter.height + dp(4f) else 0f, if (external_crosshair) dp(18f) else dp(24f))
    val right = width - dp(12f)
    val bottom = height - dp(24f)
    val chartHeight = (bottom - top).coerceAtLeast(1f)
    selectionPlotBounds.set(left, top, right, top + chartHeight)
    // This is the same width that indexFor uses, so taps map to the bars that were drawn.
    val itemWidth = itemWidth()

    // Indicators are computed over the longer history, then trimmed to the visible bars.
    val indicatorBars = data.indicatorBars.ifEmpty { data.bars }
    val seriesList =
      NativeKlineRenderSpec.series(indicatorBars.map { it.end }, indicators).map { series ->
        series.copy(values = series.values.takeLast(data.bars.size))
      }
    val axis = NativeKlineRenderSpec.axis(data.bars, seriesList)
    fun xFor(index: Int) =
      NativeKlineRenderSpec.x(
        left = left,
        itemWidth = itemWidth,
        index = index,
      )
    fun yFor(value: Double) =
      NativeKlineRenderSpec.y(value, top, chartHeight, axis)

    axisPaint.textAlign = Paint.Align.RIGHT
    for (value in NativeKlineRenderSpec.ticks(axis)) {
      val y = yFor(value.toDouble())
      canvas.drawLine(left, y, right, y, gridPaint)
      canvas.drawText("%.1f".format(value), left - dp(3f), y, axisPaint)
    }
    canvas.drawLine(left, bottom, right, bottom, gridPaint)
    // This line marks the value 0 on the axis.
    canvas.drawLine(left, yFor(0.0), right, yFor(0.0), zeroLinePaint)
    val selected = data.bars.getOrNull(selectedIndex)
    val selectedX = selected?.let { xFor(selectedIndex) }
    val selectedY = selected?.let { yFor(it.end) }
    // The crosshair is skipped in external mode, where another view draws it from
    // selectionPosition.
    if (!external_crosshair && selectedX != null && selectedY != null) {
      canvas.drawLine(selectedX, top, selectedX, bottom, crosshairPaint)
      canvas.drawLine(left, selectedY, right, selectedY, crosshairPaint)
    }

    data.bars.forEachIndexed { index, bar ->
      val x = xFor(index)
      val open = yFor(bar.start)
      val close = yFor(bar.end)
      plottedPositions[bar.period] = x to close
      // The hasSignal flag overrides the usual hit and miss colours. It uses the yellow paint for
      // a hit and the magenta paint otherwise.
      val paint = when {
        bar.hasSignal && bar.isHit -> barDisappearingHitPaint
        bar.hasSignal -> barDisappearingMissPaint
        bar.isHit -> barHitPaint
        else -> barMissPaint
      }
      val barWidth = NativeKlineRenderSpec.mobileBarWidth(itemWidth)
      val specGeometry =
        NativeKlineRenderSpec.barGeometry(
          centerX = x,
          startY = open,
          endY = close,
          isHit = bar.isHit,
          width = barWidth,
          minimumHeight = dp(1.5f),
        )
      val rect = barBoundsCache.getOrPut(bar.period) { RectF() }
      rect.set(
        specGeometry.left,
        specGeometry.top,
        specGeometry.right,
        specGeometry.bottom,
      )
      plottedBarBounds[bar.period] = rect
      canvas.drawRect(rect, paint)
    }
    seriesList.forEachIndexed { seriesIndex, series ->
      drawSeries(canvas, series, data.bars, ::xFor, ::yFor, seriesIndex)
    }
    if (!external_crosshair && selectedX != null && selectedY != null) {
      canvas.drawCircle(selectedX, selectedY, dp(4f), selectedMarkerPaint)
    }

    periodPaint.textAlign = Paint.Align.LEFT
    // The first period label is left-aligned at the plot's left edge. The last label is centred on
    // its bar but shifted left so it ends at the right edge.
    canvas.drawText(shortPeriod(data.bars.first().period), left, height - dp(2f), periodPaint)
    val lastLabel = shortPeriod(data.bars.last().period)
    periodPaint.textAlign = Paint.Align.CENTER
    canvas.drawText(lastLabel, min(xFor(data.bars.lastIndex), right - periodPaint.measureText(lastLabel) / 2f), height - dp(2f), periodPaint)
    periodPaint.textAlign = Paint.Align.CENTER

    // The selection header replaces the legend while a bar is selected. In external crosshair
    // mode, the legend is not drawn at all when nothing is selected.
    if (selectionHeaderVisible && selected != null) {
      drawSelectionHeader(canvas, data, selected)
    } else if (!external_crosshair) {
      drawLegend(canvas, seriesList)
    }
    axisPaint.textAlign = Paint.Align.LEFT
  }

  private fun drawSeries(
    canvas: Canvas,
    series: NativeKlineRenderSeries,
    bars: List<NativeKlineBar>,
    x: (Int) -> Float,
    y: (Double) -> Float,
    seriesIndex: Int,
  ) {
    // Paints are cached by colour, stroke width and dash pattern. The colour is still set on every
    // call because it is resolved through the theme.
    val paintKey =
      "${series.color}|${series.strokeWidthDp}|${series.dashDp.joinToString(",")}"
    val paint = seriesPaintCache.getOrPut(paintKey) {
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth =
          dp(
            NativeKlineRenderSpec.mobileSeriesStrokeWidth(series.strokeWidthDp),
          )
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        pathEffect =
          NativeKlineRenderSpec.mobileDashDp(series.dashDp)
            .takeIf { it.isNotEmpty() }
            ?.let { DashPathEffect(it.map(::dp).toFloatArray(), 0f) }
      }
    }
    paint.color = color(series.color)
    // There is one reusable Path per series position, and it is reset before each draw.
    val path = seriesPathCache.getOrPut(seriesIndex) { Path() }
    path.reset()
    var previous: Pair<Float, Float>? = null
    series.values.forEachIndexed { index, rawValue ->
      val value = rawValue
      // Gaps (missing or non-finite values) are skipped without breaking the line.
      if (value == null || !value.isFinite()) return@forEachIndexed
      val point = x(index) to y(value)
      val last = previous
      if (last == null) path.moveTo(point.first, point.second)
      else {
        path.lineTo(point.first, point.second)
        // Each segment is stored under the period of the bar at its end point. periodNear uses
        // this so that touches near a line still select that bar.
        bars.getOrNull(index)?.period?.let { period ->
          plottedSeriesSegments.getOrPut(period) { mutableListOf() }
            .add(floatArrayOf(last.first, last.second, point.first, point.second))
        }
      }
      previous = point
    }
    // The path is drawn only if at least one finite value was plotted.
    if (previous != null) canvas.drawPath(path, paint)
  }

  private fun drawLegend(canvas: Canvas, series: List<NativeKlineRenderSeries>) {
    val text =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = dp(8f)
      }
    // Only BOLL middle, MA and EMA series are shown, each with its last non-null value to one
    // decimal place.
    val latest =
      series
        .filter {
          it.kind == NativeKlineSeriesKind.BOLL_MIDDLE ||
            it.kind == NativeKlineSeriesKind.MA ||
            it.kind == NativeKlineSeriesKind.EMA
        }
        .mapNotNull { item ->
          item.values.filterNotNull().lastOrNull()?.let { value ->
            item to "${item.label} %.1f".format(value)
          }
        }
    var x = dp(36f)
    val gap = dp(5f)
    val available = width - dp(12f) - x
    // The total width is the label widths plus one gap between each pair. For example, three 40px
    // labels with a 15px gap need 150px.
    val widthText = latest.sumOf { (_, label) -> text.measureText(label).toDouble() }.toFloat() + gap * (latest.size - 1).coerceAtLeast(0)
    // Drop the values and show bare labels when they don't fit.
    val visible = latest.takeIf { widthText <= available } ?: latest.map { (item, _) -> item to item.label }
    visible.forEach { (item, label) ->
      text.color = color(item.color)
      canvas.drawText(label, x, dp(14f), text)
      x += text.measureText(label) + gap
    }
  }

  private fun drawSelectionHeader(
    canvas: Canvas,
    data: NativeKlineReport,
    bar: NativeKlineBar,
  ) {
    val drawText = formatDrawNumbers(bar.drawNumbers, data.game)
    val hitCount = bar.rawHitCount
    val outcome = if (bar.isHit) "命中" else "未命中"
    // The probability is shown as a percentage, so 0.125 becomes 12.5%. The part is omitted when
    // the value is null.
    val probability = bar.exactProbability?.let { " · 理论概率%.1f%%".format(it * 100) }.orEmpty()
    val header = "开奖号码：$drawText · 次数：$hitCount · $outcome$probability"
    canvas.drawRect(0f, 0f, width.toFloat(), dp(28f), selectionHeaderBackground)
    canvas.drawText("${bar.period}期", dp(36f), dp(11f), tooltipTitlePaint)
    drawFittedText(canvas, header, dp(36f), dp(25f), width - dp(46f), tooltipTextPaint)
  }

  /**
   * The text size is reduced in 0.5dp steps until the text fits maxWidth or the size reaches 7dp.
   * Whatever size it ends on is drawn, and the paint's original size is restored afterwards.
   */
  private fun drawFittedText(
    canvas: Canvas,
    value: String,
    x: Float,
    y: Float,
    maxWidth: Float,
    paint: Paint,
  ) {
    val previousSize = paint.textSize
    var size = previousSize
    while (size > dp(7f) && paint.measureText(value) > maxWidth) {
      size -= dp(0.5f)
      paint.textSize = size
    }
    canvas.drawText(value, x, y, paint)
    paint.textSize = previousSize
  }

  /**
   * For the game "kl8", numeric values are zero-padded to two digits, so "7" becomes "07".
   * Non-numeric values pass through unchanged, and an all-blank result becomes "--".
   */
  private fun formatDrawNumbers(values: List<String>, game: String): String =
    values.joinToString(" ") { value ->
      if (game == "kl8") value.toIntOrNull()?.toString()?.padStart(2, '0') ?: value else value
    }.ifBlank { "--" }

  /**
   * This builds the accessibility text from the report, the enabled indicators and the header.
   * Without a report, the existing description is left in place.
   */
  private fun updateContentDescription() {
    val data = report ?: return
    val ma = indicators.ma.filter { it.enabled }.joinToString(",") { "MA${it.period}" }
    val ema = indicators.ema.filter { it.enabled }.joinToString(",") { "EMA${it.period}" }
    val boll = if (indicators.boll.enabled) "BOLL${indicators.boll.period}" else "BOLL关闭"
    val match = if (data.matchMode == "fixed") "固定命中${data.threshold}次" else "至少命中${data.threshold}次"
    contentDescription = "${data.game} K线图，近${data.window}期，${data.zone.name}号码${data.selectedNumber}，$match，${listOf(ma, ema, boll).filter(String::isNotBlank).joinToString("，")}${chartHeader?.text("K线图")?.let { "，$it" }.orEmpty()}"
  }

  /**
   * Periods longer than 6 characters keep only their last 6, so "1234567" becomes "234567".
   */
  private fun shortPeriod(period: String) =
    if (period.length > 6) period.takeLast(6) else period

  /**
   * A colour string that cannot be parsed falls back to the theme text colour. Every result is
   * then mapped through the series colour roles.
   */
  private fun color(value: String): Int =
    runCatching { Color.parseColor(value) }.getOrElse { AppTheme.current.text }.let(NativeChartColorRoles::series)

  /**
   * The 34dp offset is the plot's left margin from onDraw.
   */
  private fun indexFor(x: Float): Int {
    return NativeKlineRenderSpec.indexAt(x, dp(34f), itemWidth())
  }

  private fun selectBar(index: Int) {
    // Selecting the same bar again only redraws, so onBarSelected fires only when the selection
    // changes.
    if (selectedIndex == index) {
      invalidate()
      return
    }
    selectedIndex = index
    report?.bars?.getOrNull(index)?.let { onBarSelected?.invoke(it) }
    invalidate()
  }

  /**
   * The width cached by onMeasure is preferred. The fallback recomputes from the full display
   * width and ignores the parent's MeasureSpec.
   */
  private fun itemWidth(): Float {
    val count = report?.bars?.size ?: 1
    val plotWidth = resources.displayMetrics.widthPixels.toFloat().coerceAtLeast(dp(320f)) - dp(34f) - dp(12f)
    return measuredItemWidth ?: NativeChartZoom.canvasItemWidth(
      NativeKlineRenderSpec.itemWidth(plotWidth, count, 1f, blankWidthFor(plotWidth, count)),
      dp(1.5f),
      zoom,
      external_crosshair,
    )
  }

  /**
   * This converts dp to pixels using the display density. For example, dp(8) is 24px at density 3.
   */
  private fun dp(value: Float) = value * resources.displayMetrics.density
}
