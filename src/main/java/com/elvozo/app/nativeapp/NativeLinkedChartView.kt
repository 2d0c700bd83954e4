/*
 * Stacks three linked chart panels (K-line, omission and multi-period) in one column under a
 * full-size transparent gesture overlay, and keeps them on one selected period, one zoom level and
 * one right-side blank width. setReports must run first: it builds the panels and the overlay, and
 * later updateReports, updateKline and updatePan only push new data into the panels that already
 * exist. The overlay turns touch, hover, pinch and accessibility actions into hit lookups and
 * callbacks (onPan, applyZoom, selectHit, clearSelection). Those callbacks run in the outer view,
 * which converts panel-local positions using its stored panel top and bottom pixel fields. With
 * inspection gestures on, any selection locks the chart: data updates are held back or dropped,
 * and pan and zoom are ignored until finishInspection runs.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class NativeLinkedChartView(context: Context) : LinearLayout(context) {
    /**
     * Height of each of the two separator views, in pixels; onSizeChanged subtracts it twice
     * before splitting the rest among the panels.
     */
    private val dividerHeight = dp(1f)
    /**
     * The panels and the overlay exist only after setReports, so any method that may run earlier
     * checks isInitialized first.
     */
    private lateinit var klineView: NativeKlineView
    private lateinit var omissionView: NativeOmissionChartView
    private lateinit var multiView: NativeMultiPeriodChartView
    private lateinit var chartContent: LinearLayout
    private lateinit var gestureOverlay: ChartGestureOverlay
    /**
     * Latest data shown by each panel; the hit tests, selection text and accessibility
     * descriptions read these, and they stay null until setReports.
     */
    private var currentKline: NativeKlineReport? = null
    private var currentOmission: NativeOmissionSeries? = null
    private var currentMulti: NativeMultiPeriodSeries? = null
    private var onSelection: ((String) -> Unit)? = null
    private var onViewportChanged: ((Int) -> Unit)? = null
    private var onZoomChanged: ((NativeChartZoomChange) -> Unit)? = null
    /**
     * A non-null value means a period is selected; when inspectionGestures is on, this alone makes
     * isInspecting true.
     */
    private var selectedHit: ChartHit? = null
    private var contentHeight = 0
    private var currentZoom = 1f
    private var inspectionGestures = false
    private var onInspectionChanged: ((Boolean) -> Unit)? = null
    /**
     * Only the most recent updateReports arguments received while inspecting are kept, and
     * finishInspection applies them.
     */
    private var deferredReports: Triple<NativeKlineReport, NativeOmissionSeries, NativeMultiPeriodSeries>? = null
    /**
     * Panel that receives every event of the current gesture because its ACTION_DOWN landed in
     * that panel's header; null means the normal dispatch path.
     */
    private var headerTouchTarget: View? = null
    /**
     * Panel edges in this view's coordinates; adding a top value to a panel-local y gives a y that
     * the overlay can draw at.
     */
    private var klineTopPx = 0
    private var klineBottomPx = 0
    private var omissionTopPx = 0
    private var omissionBottomPx = 0
    private var multiTopPx = 0
    private var multiBottomPx = 0

    // A press that starts inside a panel's header is routed to that panel for
    // the whole gesture, so header controls get it instead of the overlay.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The target is chosen only on ACTION_DOWN; the first panel whose header band contains y
        // wins, and a press outside every header leaves the target null.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && ::klineView.isInitialized) {
            headerTouchTarget = listOf(
                klineView to klineView.headerPainter.height,
                omissionView to omissionView.headerPainter.height,
                multiView to multiView.headerPainter.height,
            ).firstOrNull { (view, headerHeight) ->
                event.y >= view.top && event.y < view.top + headerHeight
            }?.first
        }
        headerTouchTarget?.let { target ->
            val clone = MotionEvent.obtain(event)
            clone.offsetLocation(-target.left.toFloat(), -target.top.toFloat())
            val handled = target.dispatchTouchEvent(clone)
            clone.recycle()
            // The target is kept until up or cancel, so later moves in the same gesture still
            // reach the header even after the finger leaves it.
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                headerTouchTarget = null
            }
            return handled
        }
        return super.dispatchTouchEvent(event)
    }

    fun setReports(
        kline: NativeKlineReport,
        omission: NativeOmissionSeries,
        multi: NativeMultiPeriodSeries,
        indicators: NativeChartIndicatorSettings,
        display: NativeChartDisplaySettings,
        zoom: Float,
        onSelection: ((String) -> Unit)? = null,
        onLongPress: ((String) -> Unit)? = null,
        onViewportChanged: ((Int) -> Unit)? = null,
        onZoomChanged: ((NativeChartZoomChange) -> Unit)? = null,
        inspectionGestures: Boolean = false,
        onContextMenu: ((NativeChartContextRequest) -> Unit)? = null,
        onInspectionChanged: ((Boolean) -> Unit)? = null,
    ) {
        // Every call rebuilds the whole tree: pending deferred data is dropped, the old panels and
        // overlay are removed, and the selection is cleared at the end.
        this.inspectionGestures = inspectionGestures
        this.onInspectionChanged = onInspectionChanged
        deferredReports = null
        currentKline = kline
        currentOmission = omission
        currentMulti = multi
        // Only the normalized value is stored, because applyZoom compares incoming normalized
        // zooms against this field to decide whether anything changed.
        currentZoom = NativeChartZoom.normalize(zoom)
        this.onSelection = onSelection
        this.onViewportChanged = onViewportChanged
        this.onZoomChanged = onZoomChanged
        orientation = VERTICAL
        appBackgroundColor { AppTheme.current.page }
        // Removing the old children makes repeated calls replace the chart instead of stacking a
        // second copy under the first.
        removeAllViews()

        // All three panels share one header model built from the K-line report.
        val chartHeader = NativeChartHeaderData.fromReport(kline)
        // The overlay draws the crosshair across all panels, so each panel is put into
        // external-crosshair mode; the first two also hide their own selection header.
        klineView = NativeKlineView(context).apply {
            setReport(kline)
            setChartHeader(chartHeader)
            setIndicators(indicators)
            setZoom(zoom)
            setSelectionHeaderVisible(false)
            setExternalCrosshair(true)
        }
        omissionView = NativeOmissionChartView(context).apply {
            setSeries(omission)
            setChartHeader(chartHeader)
            setDisplaySettings(display.showOmission, display.showLayer, display.showDrawNumbers, display.showTrend)
            setZoom(zoom)
            setSelectionHeaderVisible(false)
            setExternalCrosshair(true)
        }
        multiView = NativeMultiPeriodChartView(context).apply {
            setSeries(multi)
            setChartHeader(chartHeader)
            setZoom(zoom)
            setExternalCrosshair(true)
        }
        // Vertical weight split: K-line 0.60, omission 0.25, multi-period the rest.
        chartContent = LinearLayout(context).apply {
            orientation = VERTICAL
            appBackgroundColor { AppTheme.current.page }
            addView(klineView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.60f))
            addView(View(context).apply { appBackgroundColor { AppTheme.current.border } }, LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight))
            addView(omissionView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.25f))
            addView(View(context).apply { appBackgroundColor { AppTheme.current.border } }, LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight))
            // The weight left for the multi-period panel is about 0.15, so the three weights add
            // up to 1; in 1000 px of panel height the split is about 600, 250 and 150 px.
            addView(multiView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f - 0.60f - 0.25f))
        }
        // hitAt picks inspectHitAt or chartHitAt from the inspectionGestures value captured here,
        // so changing mode needs another setReports call.
        gestureOverlay = ChartGestureOverlay(
            context = context,
            reportProvider = { currentKline },
            zoomProvider = { currentZoom },
            hitAt = { x, y -> if (inspectionGestures) inspectHitAt(x, y) else chartHitAt(x, y) },
            onPan = ::onPan,
            onScale = ::applyZoom,
            onTap = ::selectHit,
            onLongPress = { onLongPress?.invoke(it.period) },
            onSelectionCleared = ::clearSelection,
            crosshairTop = dp(8f),
            crosshairBottom = dp(8f),
            issueLabelY = dp(8f),
            inspectionGestures = inspectionGestures,
            inspecting = ::isInspecting,
            onToggle = {
                if (isInspecting()) finishInspection() else {
                    // selectHit can return without selecting anything, so the inspection-started
                    // callback fires only when a hit was actually stored.
                    selectHit(it)
                    if (selectedHit != null) this.onInspectionChanged?.invoke(true)
                }
            },
            onContextMenu = { x, y -> onContextMenu?.invoke(NativeChartContextRequest(selectedPeriod(), x, y)) },
            onAccessibleStep = ::stepSelection,
            onAccessibleToggle = { if (isInspecting()) finishInspection() else stepSelection(0) },
        ).apply {
            // This text is the starting accessibility description; setSelection replaces it
            // whenever the selection changes.
            contentDescription = if (inspectionGestures) {
                "双击开启十字线，长按复制"
            } else {
                "点击图表查看期号，点击空白关闭十字线，拖动图表切换期号"
            }
        }
        val content = FrameLayout(context).apply {
            appBackgroundColor { AppTheme.current.page }
            addView(chartContent, FrameLayout.LayoutParams(-1, -1))
            // The overlay is added last, so it is drawn above the panels and receives touches
            // before them.
            addView(gestureOverlay, FrameLayout.LayoutParams(-1, -1))
        }
        addView(
            content,
            LayoutParams(-1, 0, 1f),
        )
        // Resetting here also sends an empty string through onSelection, so the host drops any
        // selection text left from the previous data.
        clearSelection()
        updateViewportDescription()
    }

    /**
     * The shared blank width is set before super.onMeasure, so all three panels measure with the
     * same right margin and their period columns line up.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        val barCount = currentKline?.bars?.size ?: 0
        // Before setReports, or when there are no bars, the previous blank width stays in place.
        if (::klineView.isInitialized && width > 0f && barCount > 0) {
            // Plot width is the view width minus a 34 dp left axis and a 12 dp right inset; at
            // density 3 a 1080 px view gives 1080 - 102 - 36 = 942 px, and the value never drops
            // below 1.
            val plotWidth = (width - dp(34f) - dp(12f)).coerceAtLeast(1f)
            val blankWidth = NativeKlineRenderSpec.blankWidth(plotWidth, barCount)
            klineView.setSharedRightBlankWidth(blankWidth)
            omissionView.setSharedRightBlankWidth(blankWidth)
            multiView.setSharedRightBlankWidth(blankWidth)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        contentHeight = height

        // Panel bounds from the layout split; with inspection gestures onLayout
        // replaces them with the measured rects.
        val panels = NativeLinkedChartLayout.panelHeights(
            (height - dividerHeight * 2).coerceAtLeast(0),
        )
        klineTopPx = 0
        klineBottomPx = panels.kline
        omissionTopPx = klineBottomPx + dividerHeight
        omissionBottomPx = omissionTopPx + panels.omission
        multiTopPx = omissionBottomPx + dividerHeight
        multiBottomPx = height
        if (::gestureOverlay.isInitialized) {
            // The crosshair spans from 8 dp below the K-line top to 18 dp above the bottom, and
            // the period tag sits 21 dp above the K-line bottom; coerceAtLeast keeps both at or
            // below the top limit on very short views.
            gestureOverlay.setPlotBounds(klineTopPx + dp(8f), (multiBottomPx - dp(18f)).coerceAtLeast(klineTopPx + dp(8f)), (klineBottomPx - dp(21f)).coerceAtLeast(klineTopPx + dp(8f)))
        }
    }

    fun updateReports(
        kline: NativeKlineReport,
        omission: NativeOmissionSeries,
        multi: NativeMultiPeriodSeries,
    ) {
        // While inspecting, nothing is redrawn, so the locked view stays still; each new call
        // overwrites the previously held triple.
        if (isInspecting()) {
            deferredReports = Triple(kline, omission, multi)
            return
        }
        val previousSelection = selectedHit
        val chartHeader = NativeChartHeaderData.fromReport(kline)
        currentKline = kline
        currentOmission = omission
        currentMulti = multi
        if (::klineView.isInitialized) {
            klineView.updateReport(kline)
            klineView.setChartHeader(chartHeader)
        }
        if (::omissionView.isInitialized) {
            omissionView.updateSeries(omission)
            omissionView.setChartHeader(chartHeader)
        }
        if (::multiView.isInitialized) {
            multiView.updateSeries(multi)
            multiView.setChartHeader(chartHeader)
        }
        // The reselect is posted so it runs after the panels have laid out the new data; it is
        // skipped if the selection changed in between. If the period is missing from the new data,
        // selectHit returns without changing anything.
        if (previousSelection != null) post { if (selectedHit == previousSelection) selectHit(previousSelection) }
        updateViewportDescription()
    }

    /**
     * Updates only the K-line panel and keeps its zoom; the header, the other panels and the
     * description stay as they are, and the call is dropped, not deferred, while inspecting.
     */
    fun updateKline(report: NativeKlineReport) {
        if (isInspecting()) return
        currentKline = report
        if (::klineView.isInitialized) klineView.updateReport(report, lightweight = true)
    }

    /**
     * Used while panning: all three panels take the new window and keep their zoom. The call is
     * dropped while inspecting, and the header and accessibility description are not refreshed.
     */
    fun updatePan(
        kline: NativeKlineReport,
        omission: NativeOmissionSeries,
        multi: NativeMultiPeriodSeries,
    ) {
        if (isInspecting()) return
        currentKline = kline
        currentOmission = omission
        currentMulti = multi
        if (::klineView.isInitialized) klineView.updateReport(kline, lightweight = true)
        if (::omissionView.isInitialized) omissionView.updateSeries(omission, lightweight = true)
        if (::multiView.isInitialized) multiView.updateSeries(multi, lightweight = true)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only in inspection mode do the measured panel rects replace the weight-based bounds from
        // onSizeChanged.
        if (!inspectionGestures || !::gestureOverlay.isInitialized) return
        fun bounds(view: View): Rect {
            val rect = Rect(0, 0, view.width, view.height)
            // This converts the panel's own rect through its parent layouts into this view's
            // coordinates.
            offsetDescendantRectToMyCoords(view, rect)
            return rect
        }

        bounds(klineView).also {
            klineTopPx = it.top
            klineBottomPx = it.bottom
        }
        bounds(omissionView).also {
            omissionTopPx = it.top
            omissionBottomPx = it.bottom
        }
        bounds(multiView).also {
            multiTopPx = it.top
            multiBottomPx = it.bottom
        }
        gestureOverlay.setPlotBounds(
            top = klineTopPx + dp(8f),
            bottom = multiBottomPx - dp(18f),
            issueY = klineBottomPx - dp(21f),
        )
    }

    fun contentHeightInPixels(): Int = contentHeight

    fun selectedPeriod(): String? = selectedHit?.period

    /**
     * Inspection exists only in inspection-gesture mode, where any selection counts as inspecting.
     */
    fun isInspecting(): Boolean = inspectionGestures && selectedHit != null

    fun finishInspection(applyDeferred: Boolean = true) {
        val wasInspecting = isInspecting()
        // The selection must be cleared before the deferred data is applied, because updateReports
        // would otherwise see isInspecting still true and defer the data again.
        clearSelection()
        val pending = deferredReports
        deferredReports = null
        if (wasInspecting) onInspectionChanged?.invoke(false)
        if (applyDeferred && pending != null) {
            updateReports(pending.first, pending.second, pending.third)
        }
    }

    /**
     * direction is -1 or +1 for the previous or next period, and 0 to keep or start a selection;
     * with no current selection it jumps to the last bar. Example: with 5 bars and index 4
     * selected, +1 stays at 4.
     */
    private fun stepSelection(direction: Int) {
        val bars = currentKline?.bars.orEmpty()
        if (bars.isEmpty()) return
        val currentIndex = bars.indexOfFirst { it.period == selectedPeriod() }
        val nextIndex = if (currentIndex < 0) bars.lastIndex else (currentIndex + direction).coerceIn(0, bars.lastIndex)
        val wasInspecting = isInspecting()
        selectHit(ChartHit(ChartPanel.KLINE, bars[nextIndex].period))
        // The callback fires only on the change from not inspecting to inspecting, not on every
        // step.
        if (!wasInspecting && isInspecting()) onInspectionChanged?.invoke(true)
    }

    /**
     * The requested end index is clamped to 0 through sourceSize - 1; with sourceSize 300, a
     * request for 320 becomes 299 and -5 becomes 0. An empty source gives latest = -1 and the call
     * is ignored.
     */
    private fun onPan(requestedEnd: Int) {
        if (isInspecting()) return
        val latest = currentKline?.sourceSize?.minus(1) ?: return
        if (latest < 0) return
        onViewportChanged?.invoke(requestedEnd.coerceIn(0, latest))
    }

    // Inspection hit: the panel whose selection bounds contain the point, then
    // the period in that panel whose marker x is nearest to the touch.
    private fun inspectHitAt(x: Float, y: Float): ChartHit? {
        // Selection bounds are panel-local, so only y is shifted by the panel top; a 1 px margin
        // on each side accepts touches on the edge, and an empty rect never matches.
        fun inside(rect: RectF, top: Int): Boolean =
            !rect.isEmpty &&
                x >= rect.left - 1f &&
                x <= rect.right + 1f &&
                y >= top + rect.top - 1f &&
                y <= top + rect.bottom + 1f

        // Panels are tested from top to bottom, and the first one whose bounds contain the point
        // is used.
        val panel = when {
            inside(klineView.selectionBounds(), klineTopPx) -> ChartPanel.KLINE
            inside(omissionView.selectionBounds(), omissionTopPx) -> ChartPanel.OMISSION
            inside(multiView.selectionBounds(), multiTopPx) -> ChartPanel.MULTI
            else -> return null
        }
        val candidates = when (panel) {
            ChartPanel.KLINE -> currentKline?.bars.orEmpty().mapNotNull { bar ->
                klineView.selectionPosition(bar.period)?.let { bar.period to it.first }
            }
            ChartPanel.OMISSION -> currentOmission?.points.orEmpty().mapNotNull { point ->
                omissionView.selectionPosition(point.period)?.let { point.period to it.first }
            }
            ChartPanel.MULTI -> currentMulti?.points.orEmpty().mapNotNull { point ->
                multiView.selectionPosition(point.period)?.let { point.period to it.first }
            }
        }
        // Example: markers at x 100, 110 and 120 with a touch at 113 give the 110 period. On a tie
        // minByOrNull keeps the earlier item, and no candidates gives null.
        return candidates.minByOrNull { abs(it.second - x) }?.let { ChartHit(panel, it.first) }
    }

    // Tap hit: each panel's plot band without its header and axis insets.
    private fun chartHitAt(x: Float, y: Float): ChartHit? = when {
        // The panel's periodNear receives y relative to its own top; the K-line band stops 24 dp
        // above its bottom, the other two stop 18 dp above theirs, and all start 8 dp below their
        // top.
        y >= klineTopPx + dp(8f) && y < klineBottomPx - dp(24f) ->
            klineView.periodNear(x, y - klineTopPx)?.let { ChartHit(ChartPanel.KLINE, it) }
        y >= omissionTopPx + dp(8f) && y < omissionBottomPx - dp(18f) ->
            omissionView.periodNear(x, y - omissionTopPx)?.let { ChartHit(ChartPanel.OMISSION, it) }
        y >= multiTopPx + dp(8f) && y < multiBottomPx - dp(18f) ->
            multiView.periodNear(x, y - multiTopPx)?.let { ChartHit(ChartPanel.MULTI, it) }
        else -> null
    }

    /**
     * Selection happens only if the hit panel can give both a position and a value label for the
     * period; otherwise the method returns early and the old selection stays.
     */
    private fun selectHit(hit: ChartHit) {
        val period = hit.period
        // Despite its name, x holds the pair (x, y in this view's coordinates) of the selected
        // point in the hit panel.
        val x = when (hit.panel) {
            ChartPanel.KLINE -> klineView.selectionPosition(period)?.let { it.first to (klineTopPx + it.second) }
            ChartPanel.OMISSION -> omissionView.selectionPosition(period)?.let { it.first to (omissionTopPx + it.second) }
            ChartPanel.MULTI -> multiView.selectionPosition(period)?.let { it.first to (multiTopPx + it.second) }
        } ?: return
        val valueLabel = when (hit.panel) {
            ChartPanel.KLINE -> klineView.selectionValueLabel(period)
            ChartPanel.OMISSION -> omissionView.selectionValueLabel(period)
            ChartPanel.MULTI -> multiView.selectionValueLabel(period)
        } ?: return
        selectedHit = hit
        // All three panels mark the period, not just the one that was hit.
        klineView.selectPeriod(period)
        omissionView.selectPeriod(period)
        multiView.selectPeriod(period)
        // One vertical per panel, spanning that panel's selection bounds.
        val verticals = listOfNotNull(
            klineView.selectionPosition(period)?.let { Triple(it.first, klineTopPx.toFloat() + klineView.selectionBounds().top, klineTopPx.toFloat() + klineView.selectionBounds().bottom) },
            omissionView.selectionPosition(period)?.let { Triple(it.first, omissionTopPx.toFloat() + omissionView.selectionBounds().top, omissionTopPx.toFloat() + omissionView.selectionBounds().bottom) },
            multiView.selectionPosition(period)?.let { Triple(it.first, multiTopPx.toFloat() + multiView.selectionBounds().top, multiTopPx.toFloat() + multiView.selectionBounds().bottom) },
        )
        gestureOverlay.setSelection(
            CrosshairSelection(
                period = period,
                x = x.first,
                y = x.second,
                valueLabel = valueLabel,
                verticals = verticals,
            ),
        )
        // Selection text for the panel that was hit.
        val detail = when (hit.panel) {
            ChartPanel.KLINE -> currentKline?.bars?.firstOrNull { it.period == period }?.let { bar ->
                // kl8 draw numbers are zero-padded to two digits.
                val blueBall = currentKline?.game == "kl8"
                // Example: "7" becomes "07", "12" stays "12", and text that is not an integer is
                // kept as it is.
                fun blueBallText(value: String): String =
                    value.toIntOrNull()?.toString()?.padStart(2, '0') ?: value
                val result = bar.drawNumbers.joinToString(" ") { value ->
                    if (blueBall) blueBallText(value) else value
                }.ifBlank { "--" }
                val probability = bar.exactProbability
                // Probability is shown as a percentage with one decimal; 0.1234 becomes 12.3, and
                // a null probability leaves the tail off.
                val theoryTail = if (probability != null) " · 理论概率 ${String.format("%.1f", probability * 100)}%" else ""
                "第${bar.period}期 · 开奖号码：$result\n次数：${bar.rawHitCount} · ${if (bar.isHit) "命中" else "未命中"}$theoryTail"
            }
            ChartPanel.OMISSION -> currentOmission?.points?.firstOrNull { it.period == period }?.let { point ->
                "第${point.period}期 · 遗漏${point.omission}期\n${if (point.hit) "命中" else "未命中"}"
            }
            ChartPanel.MULTI -> currentMulti?.points?.firstOrNull { it.period == period }?.let { point ->
                "第${point.period}期 · ${point.startPeriod}期起${rollingLabel(point)}\n偏差 ${"%+.1f".format(point.deviation * 100)}%"
            }
        }
        // onSelection is called only when the period exists in the hit panel's data.
        detail?.let { onSelection?.invoke(it) }
    }

    private fun clearSelection() {
        selectedHit = null
        // An empty period is how each panel is told to drop its mark; the guards let
        // finishInspection run before setReports.
        if (::klineView.isInitialized) klineView.selectPeriod("")
        if (::omissionView.isInitialized) omissionView.selectPeriod("")
        if (::multiView.isInitialized) multiView.selectPeriod("")
        if (::gestureOverlay.isInitialized) {
            gestureOverlay.setSelection(null)
        }
        onSelection?.invoke("")
    }

    private fun updateViewportDescription() {
        val firstPeriod = currentKline?.bars?.firstOrNull()?.period ?: "--"
        val lastPeriod = currentKline?.bars?.lastOrNull()?.period ?: "--"
        // The description holds the first and last visible periods and the source end index, which
        // falls back to 0 with no report.
        contentDescription = "K线图、遗漏图和多期图，期号范围${firstPeriod}至${lastPeriod}，结束位置${currentKline?.sourceEndIndex ?: 0}"
    }

    private fun rollingLabel(point: NativeMultiPeriodPoint): String =
        "滚动${(currentMulti?.rollingWindow ?: 0)}期命中${point.hitPeriods}期"

    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * An outside zoom request first ends inspection without applying held data, because applyZoom
     * ignores every change while inspecting.
     */
    fun setZoom(value: Float) {
        if (isInspecting()) finishInspection(applyDeferred = false)
        // Focus fraction 1 and a pin on the current source end keep the right edge fixed; finished
        // = true makes onZoomChanged fire even if the zoom stays the same.
        applyZoom(
            NativeChartZoomChange(
                zoom = value,
                focusFraction = 1f,
                pinnedSourceIndex = currentKline?.sourceEndIndex?.toFloat(),
                finished = true,
            ),
        )
    }
    fun zoom(): Float = currentZoom

    /**
     * Pinches also land here and are dropped completely while inspecting.
     */
    private fun applyZoom(change: NativeChartZoomChange) {
        if (isInspecting()) return
        val normalized = NativeChartZoom.normalize(change.zoom)
        val zoomChanged = normalized != currentZoom
        if (zoomChanged) {
            currentZoom = normalized
            if (::klineView.isInitialized) klineView.setZoom(normalized)
            if (::omissionView.isInitialized) omissionView.setZoom(normalized)
            if (::multiView.isInitialized) multiView.setZoom(normalized)
            val pinchSelection = selectedHit
            // The selection is reapplied after the panels re-layout at the new zoom, and only if
            // it is still the same hit.
            if (pinchSelection != null) post { if (selectedHit == pinchSelection) selectHit(pinchSelection) }
        }
        // The host is told about every real change and once at the end of a gesture, always with
        // the normalized zoom; a pinch that ends at the starting zoom still reports once.
        if (zoomChanged || change.finished) onZoomChanged?.invoke(change.copy(zoom = normalized))
    }

    private enum class ChartPanel { KLINE, OMISSION, MULTI }
    /**
     * Equality by panel and period is what the posted `selectedHit == previous` checks rely on.
     */
    private data class ChartHit(val panel: ChartPanel, val period: String)
    /**
     * x and y are in this view's coordinates; each vertical is (x, top, bottom) for one panel and
     * is drawn only in inspection mode.
     */
    private data class CrosshairSelection(
        val period: String,
        val x: Float,
        val y: Float,
        val valueLabel: String,
        val verticals: List<Triple<Float, Float, Float>>,
    )

    /**
     * Full-size view above the panels that holds no chart data; every hit test, pan, zoom and
     * selection goes back through these callbacks. Inspection mode passes touch to
     * NativeChartInspectGesture, and the other mode uses the hand-written handling in
     * onTouchEvent.
     */
    private class ChartGestureOverlay(
        context: Context,
        private val reportProvider: () -> NativeKlineReport?,
        private val zoomProvider: () -> Float,
        private val hitAt: (Float, Float) -> ChartHit?,
        private val onPan: (Int) -> Unit,
        private val onScale: (NativeChartZoomChange) -> Unit,
        private val onTap: (ChartHit) -> Unit,
        private val onLongPress: (ChartHit) -> Unit,
        private val onSelectionCleared: () -> Unit,
        private var crosshairTop: Int,
        private var crosshairBottom: Int,
        private var issueLabelY: Int,
        private val inspectionGestures: Boolean,
        private val inspecting: () -> Boolean,
        private val onToggle: (ChartHit) -> Unit,
        private val onContextMenu: (Float, Float) -> Unit,
        private val onAccessibleStep: (Int) -> Unit,
        private val onAccessibleToggle: () -> Unit,
    ) : View(context) {
        /**
         * Drags start only over a hit. Dragging right moves the end back in time: with 120 bars
         * and a 1200 px width, +200 px gives -200 * 120 / 1200 * 0.5 = -10 periods from the
         * starting end index.
         */
        private val inspectTouch = NativeChartInspectGesture(
            view = this,
            inspecting = inspecting,
            hit = { x, y -> hitAt(x, y) != null },
            select = { x, y -> hitAt(x, y)?.let(onTap) },
            toggle = { x, y -> hitAt(x, y)?.let(onToggle) },
            menu = { x, y ->
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onContextMenu(x, y)
            },
            startPan = { dragStartEnd = reportProvider()?.sourceEndIndex ?: 0 },
            pan = { deltaX ->
                reportProvider()?.let { report ->
                    if (width > 0) onPan(dragStartEnd + (-deltaX * report.bars.size / width * 0.5f).roundToInt())
                }
            },
            scale = { scaleDetector.onTouchEvent(it) },
        )
        private var selection: CrosshairSelection? = null
        private val density = resources.displayMetrics.density
        // Crosshair lines; the colour is taken from the theme on each draw.
        private val crosshairPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This starting colour is replaced with the theme colour on every onDraw.
            color = Color.argb(220, 184, 192, 202)
            strokeWidth = dp(1f)
        }
        // Fill for the value tag and the period tag.
        private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(47, 141, 244) }
        private val selectionTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = dp(10f)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Ring around the selected point.
        private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(47, 141, 244); style = Paint.Style.STROKE; strokeWidth = dp(1.5f) }
        private var downHit: ChartHit? = null
        private var downX = 0f
        // Used with downX to tell horizontal drags from vertical ones.
        private var downY = 0f
        /**
         * Source end index when the drag began; every pan is computed from it and the total finger
         * offset, so moves do not add up errors.
         */
        private var dragStartEnd = 0
        private var moved = false
        private var scaling = false
        /**
         * Running zoom during a pinch; it starts from the current zoom and is multiplied by each
         * scale factor.
         */
        private var scaleZoom = 1f
        private var scaleFocusFraction = 1f
        /**
         * Source index held in place while zooming; null outside a pinch.
         */
        private var scaleAnchorSourceIndex: Float? = null
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var longPressTriggered = false
        private var longPressRunnable: Runnable? = null

        // The parent supplies the plot bounds once the panels are measured.
        fun setPlotBounds(top: Int, bottom: Int, issueY: Int) {
            crosshairTop = top
            crosshairBottom = bottom
            issueLabelY = issueY
            invalidate()
        }

        /**
         * The accessibility text depends on the gesture mode and on whether a period is selected;
         * the view then redraws.
         */
        fun setSelection(value: CrosshairSelection?) {
            selection = value
            contentDescription =
                if (!inspectionGestures) {
                    if (value == null) {
                        "点击图表查看期号，点击空白关闭十字线，拖动图表切换期号"
                    } else {
                        "已选择第${value.period}期，点击空白关闭十字线"
                    }
                } else if (value == null) {
                    "双击开启十字线，拖动图表浏览，长按复制图片"
                } else {
                    "已选择第${value.period}期，图表已锁定，拖动查看期次，再次双击关闭，长按复制"
                }
            invalidate()
        }

        /**
         * Theme colours are read on every draw, so a theme switch shows on the next invalidate.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            crosshairPaint.color = AppTheme.current.muted
            markerPaint.color = AppTheme.current.blue
            val active = selection ?: return
            // In tap mode the point is clamped into the plot (40 dp from the left, 12 dp from the
            // right, and between the crosshair limits); inspection mode draws the raw point.
            val drawX = if (inspectionGestures) active.x else active.x.coerceIn(dp(40f), width - dp(12f))
            val drawY = if (inspectionGestures) active.y else active.y.coerceIn(crosshairTop.toFloat(), crosshairBottom.toFloat())
            if (inspectionGestures) {
                active.verticals.forEach { (x, top, bottom) -> canvas.drawLine(x, top, x, bottom, crosshairPaint) }
            } else {
                canvas.drawLine(drawX, crosshairTop.toFloat(), drawX, crosshairBottom.toFloat(), crosshairPaint)
            }
            // Width of the left value tag: at least 40 dp, or the label width plus 12 dp; at
            // density 2 a 60 px label gives max(80, 84) = 84 px, and the horizontal line starts
            // there.
            val rail = max(dp(40f), selectionTextPaint.measureText(active.valueLabel) + dp(12f))
            canvas.drawLine(rail, drawY, width - dp(12f), drawY, crosshairPaint)
            // Value tag at the left edge, clamped to the plot bounds.
            val boxTop = (drawY - dp(9f)).coerceIn(crosshairTop.toFloat(), crosshairBottom - dp(18f))
            canvas.drawRoundRect(RectF(0f, boxTop, rail, boxTop + dp(18f)), dp(3f), dp(3f), selectionPaint)
            canvas.drawText(active.valueLabel, rail / 2f, boxTop + dp(12.5f), selectionTextPaint)
            canvas.drawCircle(drawX, drawY, dp(3.5f), markerPaint)
            // Period tag at the issue label row, kept inside the view width.
            val labelText = "${active.period}期"
            val labelWidth = max(dp(64f), selectionTextPaint.measureText(labelText) + dp(16f))
            // The period tag is centred on the point and kept 4 dp inside each edge; with
            // labelWidth 128 at density 2, x = 20 gives -44, which is clamped to 8.
            val labelLeft = (drawX - labelWidth / 2f).coerceIn(dp(4f), width - labelWidth - dp(4f))
            canvas.drawRoundRect(RectF(labelLeft, issueLabelY.toFloat(), labelLeft + labelWidth, issueLabelY + dp(18f)), dp(3f), dp(3f), selectionPaint)
            canvas.drawText(labelText, labelLeft + labelWidth / 2f, issueLabelY + dp(12.5f), selectionTextPaint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // In inspection mode the whole gesture goes to inspectTouch, and the scale detector is
            // fed through its onScaleTouch.
            if (inspectionGestures) return inspectTouch.touch(event)
            // The scale detector sees every event first, so its isInProgress value is current when
            // the branches below check it.
            scaleDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    dragStartEnd = reportProvider()?.sourceEndIndex ?: 0
                    // A long press is scheduled for 520 ms only when the press lands on a period;
                    // moving, a second finger, lifting or losing focus cancels it.
                    downHit = hitAt(downX, downY)
                    moved = false
                    scaling = false
                    longPressTriggered = false
                    downHit?.let { hit ->
                        val r = Runnable { longPressTriggered = true; onLongPress(hit) }
                        postDelayed(r, 520)
                        longPressRunnable = r
                    }
                    // A press on a period selects it; anywhere else clears the selection.
                    downHit?.let(onTap) ?: onSelectionCleared()
                    return true
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    // A second finger starts a pinch, so the long press is dropped and the parent
                    // may not take over the gesture.
                    cancelPendingLongPress()
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves during a pinch are ignored so that panning does not fight the zoom.
                    if (scaling || scaleDetector.isInProgress) return true
                    val deltaX = event.x - downX
                    val deltaY = event.y - downY
                    // Movement counts once either axis passes the touch slop, and from then on a
                    // long press can no longer fire.
                    if (!moved && max(abs(deltaX), abs(deltaY)) > touchSlop) {
                        moved = true
                        cancelPendingLongPress()
                    }
                    // Re-query the period under the finger while dragging.
                    hitAt(event.x, event.y)?.let(onTap) ?: onSelectionCleared()
                    if (moved && abs(deltaX) > abs(deltaY)) {
                        parent?.requestDisallowInterceptTouchEvent(true)
                        reportProvider()?.let { report ->
                            if (report.bars.isNotEmpty() && width > 0) {
                                val periodsPerPixel = report.bars.size.toFloat() / width
                                // Dragging left moves to newer periods at half a bar per bar
                                // width: with 100 bars across 1000 px, moving 200 px left gives
                                // 200 * 0.1 * 0.5 = +10.
                                val periodDelta = ((downX - event.x) * periodsPerPixel * 0.5f).roundToInt()
                                onPan(dragStartEnd + periodDelta)
                            }
                        }
                    } else if (moved) {
                        // Vertical drags are the page scrolling.
                        parent?.requestDisallowInterceptTouchEvent(false)
                    }
                    return true
                }
                MotionEvent.ACTION_POINTER_UP -> return true
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // This is read before resetGesture clears the flag.
                    val wasScaling = scaling || scaleDetector.isInProgress
                    cancelPendingLongPress()
                    parent?.requestDisallowInterceptTouchEvent(false)
                    // A tap counts only if there was no pinch, no movement past slop and no long
                    // press; the hit is looked up again at the lift point, and performClick runs
                    // for accessibility.
                    if (event.actionMasked == MotionEvent.ACTION_UP && !wasScaling && !moved && !longPressTriggered) {
                        hitAt(event.x, event.y)?.let(onTap) ?: onSelectionCleared()
                        performClick()
                    }
                    resetGesture()
                    return true
                }
            }
            // Other actions are also consumed so that the overlay keeps receiving the rest of the
            // stream.
            return true
        }

        // Mouse and stylus hover drive the same selection callbacks as touch.
        override fun onHoverEvent(event: MotionEvent): Boolean {
            // Hover selection works only in tap mode; in inspection mode hover goes to the default
            // handling.
            if (inspectionGestures) return super.onHoverEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_HOVER_MOVE -> {
                    val hit = hitAt(event.x, event.y)
                    if (hit != null) onTap(hit) else onSelectionCleared()
                    return true
                }
                MotionEvent.ACTION_HOVER_EXIT -> {
                    onSelectionCleared()
                    return true
                }
            }
            return super.onHoverEvent(event)
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        /**
         * Only inspection mode adds actions: a crosshair toggle whose label follows the current
         * state, previous and next period through scroll backward and forward, and long click for
         * the copy menu.
         */
        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            if (!inspectionGestures) return
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    InspectAccessibilityActionId, if (inspecting()) "关闭十字线" else "开启十字线",
                ),
            )
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, "上一期"))
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, "下一期"))
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, "打开复制菜单"))
        }

        /**
         * Long click with no selection opens the menu at the horizontal centre, one third of the
         * way down.
         */
        override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
            if (inspectionGestures) when (action) {
                InspectAccessibilityActionId -> { onAccessibleToggle(); return true }
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> { onAccessibleStep(-1); return true }
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> { onAccessibleStep(1); return true }
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> {
                    onContextMenu(selection?.x ?: width / 2f, selection?.y ?: height / 3f)
                    return true
                }
            }
            return super.performAccessibilityAction(action, arguments)
        }

        /**
         * Losing window focus cancels a gesture in progress so that a pending long press cannot
         * fire later.
         */
        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            if (!hasWindowFocus) {
                inspectTouch.cancel()
                cancelPendingLongPress()
            }
        }
        override fun onDetachedFromWindow() {
            inspectTouch.cancel()
            cancelPendingLongPress()
            super.onDetachedFromWindow()
        }
        private fun cancelPendingLongPress() { longPressRunnable?.let(::removeCallbacks); longPressRunnable = null }
        /**
         * Only per-gesture flags are reset; scaleZoom and scaleFocusFraction are set again at the
         * next pinch start.
         */
        private fun resetGesture() { downHit = null; moved = false; scaling = false; scaleAnchorSourceIndex = null; longPressTriggered = false }
        private fun dispatchScale(finished: Boolean) {
            onScale(NativeChartZoomChange(scaleZoom, scaleFocusFraction, scaleAnchorSourceIndex, finished))
        }
        /**
         * Maps x to a 0..1 position across the plot; at density 2 in a 1000 px view the plot runs
         * from 68 to 976, so x = 522 gives 454 / 908 = 0.5. A plot with no width returns 1, the
         * right edge.
         */
        private fun plotFraction(x: Float): Float {
            // Match the renderer's axis inset so the pivot stays fixed on screen.
            val left = dp(34f)
            val right = width - dp(12f)
            if (right <= left) return 1f
            return ((x - left) / (right - left)).coerceIn(0f, 1f)
        }
        /**
         * Unlike the outer dp, this one does not round, so overlay sizes can be fractional pixels.
         */
        private fun dp(value: Float): Float = value * density
        /**
         * The init block below sets options on this detector, so this declaration must come before
         * init in the class, since initializers run in order.
         */
        private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Anchor the zoom on the bar under the gesture focus.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                scaling = true
                scaleZoom = zoomProvider()
                scaleFocusFraction = plotFraction(detector.focusX)
                val report = reportProvider()
                // The bar under the focus is the fraction times the last index, rounded; 0.5 with
                // 101 bars gives bar 50. Its sourceIndex is the anchor, falling back to
                // sourceEndIndex when that bar does not exist.
                val barIndex = report?.let {
                    (scaleFocusFraction * it.bars.lastIndex.coerceAtLeast(0)).roundToInt()
                }
                scaleAnchorSourceIndex = report?.let { barIndex?.let(it.bars::getOrNull)?.sourceIndex ?: it.sourceEndIndex }?.toFloat()
                // Keep a selection visible; it is re-anchored after the resize.
                cancelPendingLongPress()
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Each step multiplies the running zoom and normalizes it, and a change that is
                // not final goes through applyZoom.
                scaleZoom = NativeChartZoom.normalize(scaleZoom * detector.scaleFactor)
                dispatchScale(false)
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // The final dispatch has finished = true, so applyZoom reports the end of the
                // pinch to the host even when the zoom did not change.
                dispatchScale(true)
            }
        })

        init {
            if (inspectionGestures) {
                // With quick scale off, a double tap followed by a drag is not read as a zoom; the
                // view is also made focusable and important for accessibility so the custom
                // actions can be reached.
                scaleDetector.isQuickScaleEnabled = false
                isFocusable = true
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }
        /**
         * Id of the custom toggle action, matched in performAccessibilityAction.
         */
        private companion object { const val InspectAccessibilityActionId = 0x00F46101 }
    }
}
