/*
 * Draws a scrollable, zoomable trend table on a Canvas. It has a date column pinned on the left, a
 * two-band header pinned at the top, a period and draw area, one cell per report column in each
 * row, and footer rows for preselections, statistics and a prediction summary. computeGeometry
 * turns the report and settings into a row height and per-column width and start arrays. Painting,
 * hit testing, anchoring and marks all combine those arrays with the viewport offset, so geometry
 * must be recomputed whenever report, settings or size change. In select mode, touches go to
 * gesture and scale detectors that pan, fling and snap the horizontal offset to column edges; in a
 * drawing mode, they build marks stored as period and column keys with fractional offsets.
 * Callbacks report selection, zoom, state changes and notices, and export renders a separate
 * off-screen copy in slices.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.OverScroller
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.AppThemeMode
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appRefresh
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.abs

/**
 * Screen x of any scrolled content is dateWidth plus its content x minus viewport.x. The
 * viewport's horizontal range covers the period, draw and data columns but never the date column,
 * which only scrolls vertically.
 */
class NativeDesktopTrendView(context: Context) : View(context) {
    companion object {
        /**
         * Palette for hit balls and preselection circles, picked by band or group index modulo its
         * size so any number of groups works; entry 2 also serves as the base for the second-zone
         * draw balls in paintMetadata.
         */
        private val hitColors = intArrayOf(
            0xFF276FAB.toInt(),
            0xFFAD414D.toInt(),
            0xFF246F64.toInt(),
            0xFF705095.toInt(),
            0xFF9C692D.toInt(),
            0xFF28758A.toInt(),
            0xFF925376.toInt(),
            0xFF667336.toInt(),
        )

        /**
         * Picks the numbers a draw ball is compared against: the whole draw for an empty status,
         * otherwise that zone's list. A null row, as happens past either end of the table, yields
         * an empty list, so edge rows simply see no neighbour.
         */
        private fun paintMetadataValues(status: String, row: NativeDesktopTrendRow?): List<Int> = when {
            status.isEmpty() -> row?.draw.orEmpty()
            else -> row?.zones?.get(status).orEmpty()
        }
        /**
         * Same choice as paintMetadataValues but keyed by the column's zone, feeding the neighbour
         * comparison in relationColor.
         */
        private fun relationColorValues(
            column: NativeDesktopTrendColumn,
            row: NativeDesktopTrendRow?,
        ): List<Int> =
            if (column.zone.isEmpty()) row?.draw.orEmpty()
            else row?.zones?.get(column.zone).orEmpty()
        /**
         * Labels of every theme mode, in the enum's declaration order.
         */
        val themeNames get() = AppThemeMode.entries.map { it.label }
    }

    /**
     * Stays null until setReport; onDraw paints nothing and onTouchEvent lets events through while
     * it is null.
     */
    var report: NativeDesktopTrendReport? = null
        private set
    /**
     * Only replaced through setReport or setDisplay, which store a copy and recompute geometry;
     * changing display options any other way would leave widths and row height stale.
     */
    var settings: NativeDesktopTrendSettings = NativeDesktopTrendSettings()
        private set
    /**
     * Holds the scroll offset and its limits. Width spans metadata plus data columns, height spans
     * data rows plus footer rows, both sized by computeGeometry.
     */
    val viewport = NativeDesktopTrendViewport()
    /**
     * Committed drawings; undo pops the last one, and each is re-resolved to screen coordinates on
     * every frame.
     */
    val marks = mutableListOf<NativeDesktopTrendMark>()
    /**
     * Two sets of column keys, one for each preselection footer row; selectAt toggles a key in the
     * set matching the tapped footer row.
     */
    val predictions = List(2) { mutableSetOf<String>() }
    /**
     * "select" routes body touches to the gesture detectors; any other value must be a first entry
     * of NativeDesktopTrendMark.types, which setDrawingMode enforces.
     */
    var drawingMode = "select"
        private set
    /**
     * Text for "text" marks; a blank value makes the release discard the point and raise a notice
     * instead of committing.
     */
    var drawingText = ""
    var onStateChanged: (() -> Unit)? = null
    var onNotice: ((String) -> Unit)? = null
    var onRowSelected: ((NativeDesktopTrendRow?, NativeDesktopTrendColumn?, NativeDesktopTrendCell?) -> Unit)? = null
    var onZoomChanged: ((Float) -> Unit)? = null
    var onPushDigitRequested: ((RectF) -> Unit)? = null
    /**
     * Cached by computeGeometry and read through rowHeight; it is zero before the first
     * computation, which is why anchor and description code guard their divisions by it.
     */
    private var rowHeights = 0f
    var selectedPeriod: String? = null
        private set
    private var selectedColumn: String? = null
    /**
     * Pixel width of each data column, indexed like report.columns.
     */
    private var sizes = FloatArray(0)
    /**
     * Left edge of each data column measured from the end of the metadata area, as running sums of
     * sizes; widths [32, 44, 32] give starts [0, 32, 76].
     */
    private var starts = FloatArray(0)
    /**
     * Metadata width plus every column width; the date column is not included.
     */
    private var totalWidth = 0f
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val scroller = OverScroller(context)
    /**
     * Touch-down position, used for locking the pan axis and for the drawing-mode move threshold.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Viewport offset at touch-down; computeScroll holds the axis that is not being flung at these
     * values.
     */
    private var panAnchorX = 0f
    private var panAnchorY = 0f
    /**
     * Boundary that the snap animation ends on; computeScroll jumps exactly here afterwards
     * because the scroller works in whole pixels.
     */
    private var columnTarget = 0f
    /**
     * True while the 140 ms snap animation runs; computeScroll clears it once the scroller
     * finishes.
     */
    private var settlingColumns = false
    /**
     * True while a horizontally started fling runs, so the snap can start when the fling ends
     * instead of on finger up.
     */
    private var flingingColumns = false
    /**
     * Whether the current touch began in the header band; header drags only pan horizontally, and
     * drawing modes ignore them.
     */
    private var headerGesture = false
    /**
     * Set once a horizontally locked drag actually moves; release then snaps to a column boundary.
     */
    private var horizontalGesture = false
    /**
     * Set on the first multi-finger event and cleared on up or cancel; every event in between is
     * swallowed.
     */
    private var pinching = false
    /**
     * Set only on the export copy, making the row height a fixed size from zoom instead of fitting
     * rows to the body height.
     */
    private var documentRendering = false
    /**
     * Points of the mark being drawn, previewed by paintMarks until commitMark moves them into
     * marks.
     */
    private val activePoints = mutableListOf<NativeDesktopTrendMarkPoint>()
    /**
     * Axis chosen on the first scroll of a gesture and kept until stopMotion resets it.
     */
    private var panAxis = PanAxis.NONE

    private enum class PanAxis { NONE, HORIZONTAL, VERTICAL }

    /**
     * Position kept as content rather than pixels: the top row's period plus the fraction of it
     * scrolled, and the left column's key plus its fraction. The raw x is the fallback. With y 80
     * and row height 32, the anchor is row 2 with offset 0.5.
     */
    private data class Anchor(
        val period: String?,
        val rowOffset: Float,
        val column: String?,
        val colOffset: Float,
        val x: Float,
    )

    /**
     * 56dp scaled by fontScale, which is never below 1, or 0 when the date column is hidden; every
     * body x position shifts by this value.
     */
    val dateWidth get() = if (settings.dateVisible) dp(56 * fontScale()) else 0f
    val tableHeaderHeight get() = dp(48 * fontScale())
    val rowHeight get() = rowHeights
    /**
     * The body starts directly under the header, with no gap.
     */
    val bodyTop get() = tableHeaderHeight
    /**
     * report.rows, or a reversed view of it when latestFirst is set. Every row index used in
     * drawing and hit testing refers to this order, while the neighbour lookups in paintMetadata
     * and relationColor index report.rows directly.
     */
    private val orderedRows
        get() = report?.rows.orEmpty().let { if (settings.latestFirst) it.asReversed() else it }
    /**
     * 72dp for the period column plus a draw column whose base width depends on the game id: 124
     * for "pl5", 84 for other digit games, 280 for "kl8" and 170 otherwise, all scaled by
     * fontScale. Each part counts only when visible.
     */
    private val metadataWidth
        get() = (if (settings.periodVisible) dp(72 * fontScale()) else 0f) +
            (if (settings.drawVisible) dp((if (settings.game == "pl5") 124f else if (NativeDesktopTrendData.isDigit(settings.game)) 84f else if (settings.game == "kl8") 280f else 170f) * fontScale()) else 0f)
    /**
     * Never negative, so an unlaid view gets a zero body rather than a negative one.
     */
    private val bodyHeight get() = (height - tableHeaderHeight).coerceAtLeast(0f)
    /**
     * Offset that shows the newest rows. When latest is first this is 0; otherwise it is the
     * content height of all rows plus one footer row, minus the body height, clamped. For example,
     * 100 rows of 32 px in a 500 px body give 3232 - 500 = 2732.
     */
    private val latestY
        get() = if (settings.latestFirst) 0f else ((orderedRows.size + 1) * rowHeight - bodyHeight
            ).coerceIn(0f, viewport.maxY)
    /**
     * The two preselection rows are always present; statistics rows, and two prediction rows when
     * a future exists, are added only when statistics are on. Four statistics with a future give 2
     * + 4 + 2 = 8.
     */
    private val extraRows
        get() = 2 + (if (settings.statistics) (report?.statistics?.size ?: 0) + (if (report?.future != null) 2 else 0) else 0)
    /**
     * Rebuilt from AppTheme.current on every access, so a theme switch shows on the next frame
     * without any cached colours to reset.
     */
    private val theme
        get() = AppTheme.current.let {
            Theme(
                name = it.mode.label,
                background = it.panel,
                alternate = it.field,
                header = it.chartHeader,
                metadata = it.chartHeader,
                text = it.text,
                miss = it.muted,
                grid = it.border,
                divider = it.muted,
                selection = it.wash,
                prediction = it.dangerWash,
                warm = it.warningWash,
                hot = it.dangerWash,
                drawBall = it.muted,
                dark = it.mode.isDark
            )
        }
    /**
     * Chart-specific colour roles mapped from the app theme; metadata reuses the header colour and
     * both danger-wash roles share one value.
     */
    private data class Theme(
        val name: String,
        val background: Int,
        val alternate: Int,
        val header: Int,
        val metadata: Int,
        val text: Int,
        val miss: Int,
        val grid: Int,
        val divider: Int,
        val selection: Int,
        val prediction: Int,
        val warm: Int,
        val hot: Int,
        val drawBall: Int = 0xFF505D64.toInt(),
        val dark: Boolean = false,
    )

    /**
     * Focusable and clickable so taps and accessibility clicks reach the view; the app theme hooks
     * repaint the background and redraw when the theme refreshes.
     */
    init {
        isFocusable = true
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        appBackgroundColor(this) { AppColors.panel }
        appRefresh(this) { invalidate() }
    }

    /**
     * Used for select mode and for any touch that starts in the header; drawing-mode body touches
     * bypass it.
     */
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // A new touch cancels any fling or snap first, then records the start position and current
        // offset for axis locking and fling pinning.
        override fun onDown(e: MotionEvent): Boolean {
            headerGesture = e.y < tableHeaderHeight
            stopMotion()
            downX = e.x
            downY = e.y
            panAnchorX = viewport.x
            panAnchorY = viewport.y
            return true
        }

        // GestureDetector gives distances as the change since the previous event, positive when
        // the finger moves left or up, so adding them to the viewport moves the content with the
        // finger.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (panAxis == PanAxis.NONE) {
                // The date column only scrolls vertically and the header only horizontally;
                // elsewhere the dominant drag direction locks the axis.
                panAxis = when {
                    // A drag that starts in the top-left corner locks no axis, so moveBy receives
                    // zeros and nothing scrolls for that whole gesture.
                    downX < dateWidth && headerGesture -> PanAxis.NONE
                    downX < dateWidth -> PanAxis.VERTICAL
                    headerGesture -> PanAxis.HORIZONTAL
                    // Equal horizontal and vertical movement counts as horizontal.
                    abs(e2.x - downX) >= abs(e2.y - downY) -> PanAxis.HORIZONTAL
                    else -> PanAxis.VERTICAL
                }
            }
            viewport.moveBy(
                if (panAxis == PanAxis.HORIZONTAL) distanceX else 0f,
                if (panAxis == PanAxis.VERTICAL) distanceY else 0f
            )
            // Only a real horizontal delta marks the gesture for snapping, so a locked drag that
            // never moved in x does not snap.
            if (panAxis == PanAxis.HORIZONTAL && abs(distanceX) > 0f) horizontalGesture = true
            updateDescription()
            invalidate()
            return true
        }

        // Ignored when no axis was locked. Velocities are negated because the offset grows
        // opposite to finger motion, and the fling is bounded to 0 through the viewport maxima.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (panAxis == PanAxis.NONE) return false
            // Remembers whether to snap to a column once this fling ends.
            flingingColumns = horizontalGesture
            scroller.fling(
                viewport.x.toInt(),
                viewport.y.toInt(),
                if (panAxis == PanAxis.HORIZONTAL) -velocityX.toInt() else 0,
                if (panAxis == PanAxis.VERTICAL) -velocityY.toInt() else 0,
                0,
                viewport.maxX.toInt(),
                0,
                viewport.maxY.toInt()
            )
            postInvalidateOnAnimation()
            return true
        }

        // Selects, then calls performClick so accessibility click events are still sent.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            selectAt(e.x, e.y)
            performClick()
            return true
        }

        // A long press selects the same way but sends no click.
        override fun onLongPress(e: MotionEvent) {
            selectAt(e.x, e.y)
        }
    })

    /**
     * Each scale step multiplies the current zoom, clamps it, and goes through setDisplay so the
     * geometry and content anchor follow. Quick scale is off, so a double-tap drag does not zoom.
     */
    private val scaling = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val zoom = NativeDesktopTrendZoom.clamp(settings.zoom * detector.scaleFactor)
            setDisplay(settings.copy(zoom = zoom))
            onZoomChanged?.invoke(zoom)
            return true
        }
    }).apply { isQuickScaleEnabled = false }

    /**
     * Replaces the data and settings together, then either jumps to the newest rows or keeps the
     * same period and column in view.
     */
    fun setReport(
        value: NativeDesktopTrendReport,
        next: NativeDesktopTrendSettings,
        latest: Boolean = false,
    ) {
        stopMotion()
        // The anchor must be read before the report and settings change, because currentAnchor
        // uses the old geometry.
        val anchor = currentAnchor()
        report = value
        settings = next.copy()
        computeGeometry()
        if (latest) moveLatest() else restoreAnchor(anchor)
        updateDescription()
        invalidate()
    }

    /**
     * Same as setReport but keeps the current report; used for zoom and display toggles.
     */
    fun setDisplay(next: NativeDesktopTrendSettings) {
        stopMotion()
        val anchor = currentAnchor()
        settings = next.copy()
        computeGeometry()
        restoreAnchor(anchor)
        updateDescription()
        invalidate()
    }

    /**
     * Throws IllegalArgumentException for an unknown mode. Motion stops with an instant snap to
     * the nearest column, and any half-drawn mark is discarded.
     */
    fun setDrawingMode(mode: String) {
        require(mode in NativeDesktopTrendMark.types.map { it.first })
        stopMotion(true)
        pinching = false
        activePoints.clear()
        drawingMode = mode
        invalidate()
        updateDescription()
    }

    /**
     * Cancels the scroller and every motion flag; with align set, it also snaps x to the nearest
     * column boundary immediately.
     */
    fun stopMotion(align: Boolean = false) {
        scroller.forceFinished(true)
        settlingColumns = false
        flingingColumns = false
        horizontalGesture = false
        panAxis = PanAxis.NONE
        if (align) alignRestoredColumn()
    }

    /**
     * A polyline needs at least two points and is committed with the current mode; anything else
     * just discards the preview.
     */
    fun finishPolyline() {
        if (drawingMode == "poly" && activePoints.size > 1) {
            commitMark()
        } else {
            activePoints.clear()
            invalidate()
        }
    }

    /**
     * Removes only the most recent committed mark; preselections are not touched.
     */
    fun undo() {
        if (marks.isNotEmpty()) {
            marks.removeAt(marks.lastIndex)
            onStateChanged?.invoke()
            invalidate()
        }
    }

    fun clearMarks() {
        marks.clear()
        activePoints.clear()
        onStateChanged?.invoke()
        invalidate()
    }

    fun clearPredictions() {
        predictions.forEach { it.clear() }
        onStateChanged?.invoke()
        invalidate()
    }

    /**
     * Keeps the horizontal offset and moves only vertically.
     */
    fun moveLatest() {
        stopMotion()
        viewport.moveTo(viewport.x, latestY)
        updateDescription()
        invalidate()
    }

    fun moveBy(dx: Float, dy: Float) {
        viewport.moveBy(dx, dy)
        updateDescription()
        invalidate()
    }

    /**
     * Puts the column's left edge at the left of the scrollable area, just right of the date
     * column; an unknown key or a missing report changes nothing.
     */
    fun scrollToColumn(key: String) {
        val index = report?.columns?.indexOfFirst { it.key == key } ?: -1
        if (index >= 0) {
            viewport.moveTo(metadataWidth + starts[index], viewport.y)
            invalidate()
        }
    }

    /**
     * Selects a row by period without a column; an unknown period is ignored and fires no
     * callback.
     */
    fun selectRow(period: String) {
        val row = report?.rows?.firstOrNull { it.period == period } ?: return
        selectedPeriod = period
        selectedColumn = null
        onRowSelected?.invoke(row, null, null)
        updateDescription()
        invalidate()
    }

    /**
     * Moves to a raw offset, with no anchor or snapping logic.
     */
    fun restoreViewport(x: Float, y: Float) {
        viewport.moveTo(x, y)
        updateDescription()
        invalidate()
    }

    /**
     * Finds the top row and left column under the viewport origin. If x = metadataWidth +
     * starts[3] + 0.25 × sizes[3], the result is column 3 with offset 0.25. When x is still inside
     * the metadata area, columnAt returns -1 and only the raw x is kept.
     */
    private fun currentAnchor(): Anchor {
        val rowIndex = if (rowHeight > 0) floor(viewport.y / rowHeight).toInt() else 0
        val columnIndex = if (starts.isEmpty()) -1 else
            columnAt(viewport.x - metadataWidth)
        val row = orderedRows.getOrNull(rowIndex)?.period
        return Anchor(
            period = row,
            rowOffset = if (rowHeight > 0) viewport.y / rowHeight - rowIndex else 0f,
            column = report?.columns?.getOrNull(columnIndex)?.key,
            colOffset = if (columnIndex >= 0)
                (viewport.x - metadataWidth - starts[columnIndex]) / sizes[columnIndex] else 0f,
            x = viewport.x
        )
    }

    /**
     * Puts the same content back at the origin under the new geometry. A missing column, or an
     * anchor x of 0, reuses the raw x so a view at the left edge stays there; a missing period
     * keeps the current y.
     */
    private fun restoreAnchor(anchor: Anchor) {
        val row = orderedRows.indexOfFirst { it.period == anchor.period }
        val column = report?.columns?.indexOfFirst { it.key == anchor.column } ?: -1
        viewport.moveTo(
            if (column >= 0 && anchor.x > 0)
                metadataWidth + starts[column] + sizes[column] * anchor.colOffset else anchor.x,
            if (row >= 0) (row + anchor.rowOffset) * rowHeight else viewport.y
        )
    }

    /**
     * The latest-row offset is worked out from the old height before geometry changes, so a view
     * pinned to the newest rows stays pinned after a resize; 0.5 px is the tolerance.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val latestBefore = if (settings.latestFirst) 0f else ((orderedRows.size + 1) * rowHeight -
            (oldh - tableHeaderHeight).coerceAtLeast(0f)).coerceIn(0f, viewport.maxY)
        val wasAtLatest = report != null && abs(viewport.y - latestBefore) < 0.5f
        super.onSizeChanged(w, h, oldw, oldh)
        computeGeometry()
        if (wasAtLatest) moveLatest()
    }

    /**
     * Recomputes row height, column widths and starts, total width, and the viewport bounds; it
     * must run after any change to report, settings or size.
     */
    private fun computeGeometry() {
        // In normal display, up to 18 rows plus one extra row fill the body: a 570 px body with 18
        // or more rows gives 570 / 19 = 30 px rows, and 5 rows give body / 6. Zoom affects row
        // height only in export or before layout, where it is 32dp × zoom × fontScale.
        val visibleRows = minOf(18, orderedRows.size)
        rowHeights = if (documentRendering || visibleRows <= 0 || bodyHeight <= 0) {
            dp(32 * settings.zoom * fontScale())
        } else bodyHeight / (visibleRows + 1)
        val source = report?.columns.orEmpty()
        // Base widths in dp before zoom and font scale: 64 for "push:stats", 12 per label
        // character plus 8 (at least 44) for labels longer than two characters, else 32. A
        // four-character label gives 56.
        sizes = source.map { column ->
            val hasMultipleBalls = column.key == "push:stats"
            val spec = if (hasMultipleBalls) 64f
                else if (column.label.length > 2) maxOf(44f, column.label.length * 12f + 8f)
                else 32f
            dp(spec * settings.zoom * fontScale())
        }.toFloatArray()
        var total = 0f
        // also returns the running total before adding this column's width, so each entry is the
        // sum of the widths before it.
        starts = FloatArray(sizes.size) { index -> total.also { total += sizes[index] } }
        totalWidth = metadataWidth + total
        // The data area is the view width minus the date column.
        val bodyVisibleWidth = (width - dateWidth).coerceAtLeast(0f)
        val maxDataLeft = (totalWidth - bodyVisibleWidth).coerceAtLeast(0f)
        // The content width is stretched so that the first column boundary at or past the last
        // scrollable offset can still be reached. With boundaries 600 and 632 and a limit of 610,
        // the width grows so 632 is reachable, leaving 22 px blank at the end.
        val anchorTarget = columnBoundaries().firstOrNull { it >= maxDataLeft } ?: maxDataLeft
        // Arguments are content width, content height including footer rows, then the visible
        // width and height of the scrollable area.
        viewport.resize(
            maxOf(totalWidth, anchorTarget + bodyVisibleWidth),
            (orderedRows.size + extraRows) * rowHeight,
            (width - dateWidth).coerceAtLeast(0f),
            bodyHeight
        )
    }

    /**
     * Nothing is painted until a report is set.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val value = report ?: return
        paintTable(canvas, value)
    }

    /**
     * Paints in layers: the body under a clip, then the date column, then the header, then the
     * scrollbars, so pinned parts cover scrolled content.
     */
    private fun paintTable(canvas: Canvas, value: NativeDesktopTrendReport) {
        canvas.drawColor(theme.background)
        val rows = orderedRows
        // Only rows touching the body are painted. A 100 px offset with 32 px rows and a 500 px
        // body paints indices 3 up to 19.
        val start = floor(viewport.y / rowHeight).toInt().coerceAtLeast(0)
        val end = ceil((viewport.y + bodyHeight) / rowHeight).toInt()
            .coerceAtMost(rows.size + extraRows)
        canvas.save()
        // Clipping keeps body content from painting over the date column and header.
        canvas.clipRect(dateWidth, tableHeaderHeight, width.toFloat(), height.toFloat())
        for (index in start until end) {
            val y = tableHeaderHeight + index * rowHeight - viewport.y
            if (index < rows.size) {
                val row = rows[index]
                // The selection fill spans the whole row, and the group tint is skipped for that
                // row below so it stays visible.
                if (row.period == selectedPeriod) {
                    rect(canvas, dateWidth, y, width.toFloat(), y + rowHeight, theme.selection)
                }
                paintMetadata(canvas, row, y)
                value.columns.forEachIndexed { columnIndex, column ->
                    val x = dateWidth + metadataWidth + starts[columnIndex] - viewport.x
                    // Columns entirely outside the visible area are skipped.
                    if (x + sizes[columnIndex] < dateWidth || x > width) return@forEachIndexed
                    val group = groupIndex(columnIndex)
                    val cell = row.cells[columnIndex]
                    if (row.period != selectedPeriod) rect(canvas, x, y, x + sizes[columnIndex],
                        y + rowHeight, groupTint(group))
                    // Heat layer for misses only: an omission of at least 40% of the column's
                    // maxMiss is warm, and at least 75% is hot. With maxMiss 20, omissions 8 to 14
                    // are warm and 15 or more hot; columns with maxMiss 0 never tint.
                    if (settings.layer && !cell.hit && column.maxMiss > 0 &&
                        (cell.omission ?: 0).toFloat() >= column.maxMiss * 0.4f) {
                        val color = if ((cell.omission ?: 0).toFloat() >= column.maxMiss * 0.75f)
                            theme.hot else theme.warm
                        rect(canvas, x, y, x + sizes[columnIndex], y + rowHeight, color)
                    }
                    paintCell(canvas, row, column, cell, x, y, sizes[columnIndex], group)
                    line(canvas, x + sizes[columnIndex], y, x + sizes[columnIndex],
                        y + rowHeight, theme.grid)
                    // With partitions on, a thicker line marks the first column of each group.
                    if (settings.partitions &&
                        (columnIndex == 0 || value.columns[columnIndex - 1].group != column.group)) {
                        line(canvas, x, y, x, y + rowHeight, theme.divider, dp(1.2f))
                    }
                    // The selected cell gets an outline inset by 1dp inside its tint.
                    if (row.period == selectedPeriod && column.key == selectedColumn) {
                        stroke.color = 0xFFBA6A24.toInt()
                        stroke.strokeWidth = dp(2).toFloat()
                        canvas.drawRect(x + dp(1), y + dp(1), x + sizes[columnIndex] - dp(1),
                            y + rowHeight - dp(1), stroke)
                    }
                }
            } else paintFooterRow(canvas, index - rows.size, y)
            // With partitions on, every tenth row's bottom line uses the stronger divider colour.
            line(canvas, dateWidth, y + rowHeight, width.toFloat(), y + rowHeight,
                if (settings.partitions && (index + 1) % 10 == 0) theme.divider else theme.grid)
        }
        // Trend lines only join real data rows, so end is capped at the row count.
        if (settings.lines) paintConnections(canvas, start, end.coerceAtMost(rows.size))
        // Marks are drawn inside the body clip, so they pass under the header and date column when
        // scrolled.
        paintMarks(canvas)
        canvas.restore()
        canvas.save()
        // Second pass for the date column, clipped to its strip so its labels move only
        // vertically.
        canvas.clipRect(0f, tableHeaderHeight, dateWidth, height.toFloat())
        rect(canvas, 0f, tableHeaderHeight, dateWidth, height.toFloat(), theme.metadata)
        for (index in start until end) {
            val y = tableHeaderHeight + index * rowHeight - viewport.y
            // Data rows show the short date; footer rows show their footer label.
            val label = if (index < rows.size) NativeDesktopTrendData.shortDate(rows[index].date) else footerLabel(index - rows.size)
            if (rows.getOrNull(index)?.period == selectedPeriod) {
                rect(canvas, 0f, y, dateWidth, y + rowHeight, theme.selection)
            }
            centered(canvas, label, 0f, y, dateWidth, rowHeight, theme.text, 12f)
            line(canvas, 0f, y + rowHeight, dateWidth, y + rowHeight, theme.grid)
        }
        canvas.restore()
        // The header comes after the body so rows scrolled up under it are hidden.
        paintHeader(canvas)
        line(canvas, dateWidth, 0f, dateWidth, height.toFloat(), theme.divider, dp(1.2f))
        paintScrollbars(canvas)
    }

    /**
     * Draws the period and draw columns for one row; they start at dateWidth minus viewport.x, so
     * they scroll horizontally like data columns.
     */
    private fun paintMetadata(canvas: Canvas, row: NativeDesktopTrendRow, y: Float) {
        var x = dateWidth - viewport.x
        if (settings.periodVisible) {
            val width = dp(72 * fontScale())
            rect(canvas, x, y, x + width, y + rowHeight, theme.metadata)
            centered(canvas, "${row.period}期", x, y, width, rowHeight, theme.text, 12f)
            line(canvas, x + width, y, x + width, y + rowHeight, theme.grid)
            x += width
        }
        if (settings.drawVisible) {
            // The draw column takes whatever metadata width the period column does not use.
            val width = metadataWidth - if (settings.periodVisible)
                dp(72 * fontScale()) else 0f
            rect(canvas, x, y, x + width, y + rowHeight, theme.metadata)
            // Ball width is the smaller of 22dp × fontScale and the width less 6dp, shared among
            // the numbers. A 170 px column holding 7 numbers gets 164 / 7 ≈ 23.4, capped at 22 at
            // density 1.
            val ballSize = minOf(dp(22 * fontScale()), (width - dp(6)) /
                maxOf(1, row.draw.size))
            // The row of balls is centred within the draw column.
            val startX = x + (width - row.draw.size * ballSize) / 2
            // Index in report.rows order, so -1 and +1 name the neighbouring rows in report order
            // whatever latestFirst is.
            val rowIndex = report!!.rows.indexOfFirst { it.period == row.period }
            row.draw.forEachIndexed { index, number ->
                val ballLeft = startX + index * ballSize
                // Zone status per position: for "ssq", the first six are "red" and the rest
                // "blue"; for "dlt", the first five are "front" and the rest "back"; for "kl8",
                // all are "main"; for other games the status is empty, meaning the whole draw.
                val status = when {
                    settings.game == "ssq" -> if (index < 6) "red" else "blue"
                    settings.game == "dlt" -> if (index < 5) "front" else "back"
                    settings.game == "kl8" -> "main"
                    else -> ""
                }
                // Digit games use a fixed base colour, others the theme's draw-ball colour, and
                // "blue" or "back" positions start from hitColors[2].
                val history = if (NativeDesktopTrendData.isDigit(settings.game)) 0xFF505D64.toInt()
                    else theme.drawBall
                // In the push view, the push-digit target style wins when target returns one;
                // otherwise, and in every other view, ball styling compares the row with its
                // neighbours.
                val palette = (if (status in setOf("blue", "back")) hitColors[2] else history)
                    .let { base ->
                        if (settings.view != "push") NativeDesktopTrendDrawStyle.ball(
                            settings.game,
                            number,
                            paintMetadataValues(status, row),
                            paintMetadataValues(status, report!!.rows
                                .getOrNull(rowIndex - 1)),
                            paintMetadataValues(status, report!!.rows
                                .getOrNull(rowIndex + 1)),
                            settings.relations,
                            base
                        )
                        else NativeDesktopTrendDrawStyle.target(number, settings.pushDigit)
                            ?: NativeDesktopTrendDrawStyle.ball(
                                settings.game,
                                number,
                                paintMetadataValues(status, row),
                                paintMetadataValues(status, report!!.rows
                                    .getOrNull(rowIndex - 1)),
                                paintMetadataValues(status, report!!.rows
                                    .getOrNull(rowIndex + 1)),
                                settings.relations,
                                base
                            )
                    }
                fill.color = palette.background
                canvas.drawCircle(ballLeft + ballSize / 2, y + rowHeight / 2, ballSize * .44f, fill)
                // Digit games print the number plainly; others pad to two digits, so 7 becomes
                // "07".
                val label = if (NativeDesktopTrendData.isDigit(settings.game)) number.toString() else
                    "%02d".format(number)
                centered(canvas, label, ballLeft, y, ballSize, rowHeight, palette.foreground, 11f)
            }
            line(canvas, x + width, y, x + width, y + rowHeight, theme.grid)
        }
    }

    /**
     * Unavailable cells stay blank. Hit colour is chosen in order: relation highlight, then the
     * flag colour for "push:count:" columns, then the band colour (band is 1-based), then the
     * group colour.
     */
    private fun paintCell(
        canvas: Canvas,
        row: NativeDesktopTrendRow,
        col: NativeDesktopTrendColumn,
        entry: NativeDesktopTrendCell,
        left: Float,
        top: Float,
        w: Float,
        group: Int,
    ) {
        if (!entry.available) return
        if (entry.hit) {
            val disappearing = col.key.startsWith("push:count:")
            val ball = relationColor(row, col)
            val color = ball?.background
                ?: if (disappearing) (if (entry.disappearing) 0xFFFFDF24.toInt() else 0xFF176FC1.toInt())
                else if (col.band > 0) hitColors[(col.band - 1) % hitColors.size]
                else hitColors[group % hitColors.size]
            fill.color = color
            // Unfocused hits are drawn translucent; alpha is reset to 255 afterwards because the
            // fill paint is shared.
            if (!entry.focused) fill.alpha = 120
            val ballSize = minOf(w, rowHeight) * .36f
            // Text of up to two characters sits in a circle; longer text gets a rounded rectangle
            // across the cell.
            if (entry.text.length <= 2) canvas.drawCircle(left + w / 2, top + rowHeight / 2,
                ballSize, fill)
            else canvas.drawRoundRect(RectF(left + dp(2), top + dp(4),
                left + w - dp(2), top + rowHeight - dp(4)), dp(3).toFloat(),
                dp(3).toFloat(), fill)
            fill.alpha = 255
            centered(canvas, entry.text, left, top, w, rowHeight,
                ball?.foreground ?: if (disappearing && entry.disappearing) 0xFF3D2D00.toInt()
                else Color.WHITE, 12f * settings.zoom, true)
            // Repeat badge near the ball's upper right: its centre is 0.29 of the cell's smaller
            // side from the cell centre, with radius 0.18 and a thin outer ring.
            if (entry.repeat > 0) {
                val badgeSize = minOf(w, rowHeight)
                val radius = badgeSize * .18f
                val badgeX = left + w / 2 + badgeSize * .29f
                val badgeY = top + rowHeight / 2 - badgeSize * .29f
                fill.color = Color.WHITE
                canvas.drawCircle(badgeX, badgeY, radius, fill)
                fill.color = 0xFF741724.toInt()
                canvas.drawCircle(badgeX, badgeY, radius - badgeSize * .025f, fill)
                centered(
                    canvas,
                    entry.repeat.toString(),
                    badgeX - radius,
                    badgeY - radius,
                    radius * 2,
                    radius * 2,
                    Color.WHITE,
                    8f * settings.zoom,
                    true
                )
            }
        } else if (entry.text.isNotEmpty()) {
            // A non-hit cell with text shows that text; otherwise the omission count appears only
            // when the omission setting is on.
            centered(canvas, entry.text, left, top, w, rowHeight, theme.text, 12f)
        } else if (settings.omission && entry.omission != null) {
            centered(canvas, entry.omission.toString(), left, top, w, rowHeight,
                theme.miss, 11f)
        }
    }

    /**
     * Returns null when the column has no number, no relations are set, or the report is missing.
     * The last argument is true only for the group named "胆码".
     */
    private fun relationColor(
        row: NativeDesktopTrendRow,
        column: NativeDesktopTrendColumn,
    ): NativeDesktopTrendDrawStyle.Ball? {
        val target = column.number ?: return null
        if (settings.relations.isEmpty()) return null
        val index = report?.rows?.indexOfFirst { it.period == row.period } ?: return null
        return NativeDesktopTrendDrawStyle.highlight(
            settings.game,
            target,
            relationColorValues(column, row),
            relationColorValues(column, report?.rows?.getOrNull(index - 1)),
            relationColorValues(column, report?.rows?.getOrNull(index + 1)),
            settings.relations,
            true,
            column.group == "胆码"
        )
    }

    /**
     * For each pair of adjacent ordered rows, NativeDesktopTrendConnections.pairs supplies column
     * index pairs. Each line runs centre to centre, shortened at both ends by the ball radius so
     * it stops at the ball edges. Row 0 is skipped because it has no previous row.
     */
    private fun paintConnections(canvas: Canvas, first: Int, last: Int) {
        val value = report ?: return
        val rows = orderedRows
        for (index in maxOf(1, first)..minOf(last, rows.lastIndex)) {
            NativeDesktopTrendConnections.pairs(
                value.columns,
                rows[index - 1].cells,
                rows[index].cells
            ).forEach { (leftIndex, rightIndex) ->
                val startX = dateWidth + metadataWidth + starts[leftIndex] +
                    sizes[leftIndex] / 2 - viewport.x
                val endX = dateWidth + metadataWidth + starts[rightIndex] +
                    sizes[rightIndex] / 2 - viewport.x
                // Lines entirely left of the date column or right of the view are skipped.
                if (maxOf(startX, endX) < dateWidth || minOf(startX, endX) > width) {
                    return@forEach
                }
                // Centre of the previous row, index - 1, since row k's centre sits at (k + 0.5) ×
                // rowHeight.
                val rowCenter = tableHeaderHeight + (index - .5f) * rowHeight - viewport.y
                val nextCenter = rowCenter + rowHeight
                val dx = endX - startX
                val dy = nextCenter - rowCenter
                // Clamped to 1 so coinciding endpoints cannot divide by zero. A vertical 32 px
                // link with radius 11.5 runs from 11.5 below one centre to 11.5 above the next.
                val length = hypot(dx, dy).coerceAtLeast(1f)
                val radius = minOf(minOf(sizes[leftIndex], rowHeight),
                    minOf(sizes[rightIndex], rowHeight)) * .36f
                val offsetX = dx / length * radius
                val offsetY = dy / length * radius
                line(canvas, startX + offsetX, rowCenter + offsetY,
                    endX - offsetX, nextCenter - offsetY,
                    if (theme.dark) 0xFF91ADB6.toInt() else 0xFF829EA5.toInt(), dp(1.1f))
            }
        }
    }

    /**
     * index counts from the first footer row: 0 and 1 are preselections, then statistics rows,
     * then, when a future exists, two full-width prediction rows. Statistics rows exist only when
     * the statistics setting is on.
     */
    private fun paintFooterRow(canvas: Canvas, index: Int, y: Float) {
        val value = report ?: return
        val prediction = value.future
        if (prediction != null && index >= value.statistics.size + 2) {
            rect(canvas, dateWidth, y, width.toFloat(), y + rowHeight, theme.metadata)
            // The first prediction row shows mode, target digit and window size; the second lists
            // the disappearing digits, or a placeholder when there are none.
            val label = if (index == value.statistics.size + 2)
                "${prediction.modeLabel} · 推动${prediction.targetDigit} · 当前窗口${prediction.windowSize}期"
            else "消失数字${prediction.disappearing.joinToString("、").ifEmpty { "无" }}；等待下一期开奖验证"
            centered(canvas, label, dateWidth, y, width - dateWidth, rowHeight, theme.text, 11f)
            return
        }
        // With a prediction present, statistics rows repeat the mode and target in the metadata
        // area.
        if (index >= 2 && prediction != null && metadataWidth > 0) {
            val left = dateWidth - viewport.x
            rect(canvas, left, y, left + metadataWidth, y + rowHeight, theme.metadata)
            centered(canvas, "${prediction.modeLabel} · 推动${prediction.targetDigit}",
                left, y, metadataWidth, rowHeight, theme.text, 11f)
        }
        value.columns.forEachIndexed { columnIndex, column ->
            val x = dateWidth + metadataWidth + starts[columnIndex] - viewport.x
            if (x + sizes[columnIndex] < dateWidth || x > width) return@forEachIndexed
            rect(
                canvas,
                x,
                y,
                x + sizes[columnIndex],
                y + rowHeight,
                if (index < 2) theme.prediction else theme.metadata
            )
            // A preselected column shows a filled circle with the column label in that row.
            if (index < 2 && column.key in predictions[index]) {
                fill.color = hitColors[groupIndex(columnIndex) % hitColors.size]
                canvas.drawCircle(x + sizes[columnIndex] / 2, y + rowHeight / 2,
                    minOf(sizes[columnIndex], rowHeight) * .36f, fill)
                centered(canvas, column.label, x, y, sizes[columnIndex], rowHeight,
                    Color.WHITE, 12f, true)
            } else if (index >= 2) {
                // Statistics hits are drawn like data cells, using the last report row as the row
                // context for relation colouring.
                val statistic = value.statistics[index - 2].cells[columnIndex]
                if (prediction != null && statistic.hit) {
                    paintCell(canvas, value.rows.last(), column, statistic, x, y,
                        sizes[columnIndex], groupIndex(columnIndex))
                } else centered(canvas, statistic.text, x, y, sizes[columnIndex],
                    rowHeight, theme.text, 11f)
            }
            line(canvas, x + sizes[columnIndex], y, x + sizes[columnIndex],
                y + rowHeight, theme.grid)
        }
    }

    /**
     * Preselection rows are numbered 1 and 2, statistics use their own labels, and the two rows
     * after them get fixed labels.
     */
    private fun footerLabel(index: Int): String {
        if (index < 2) return "预选${index + 1}"
        val statistics = index - 2
        if (statistics < report!!.statistics.size) return report!!.statistics[statistics].label
        if (index == report!!.statistics.size + 2) return "窗口"
        return "提示"
    }

    /**
     * Area of the push-digit control in the push view: centred over the run of columns sharing the
     * first column's group and capped at 112dp × fontScale wide. It is null outside that view or
     * before geometry exists.
     */
    private fun pushDigitHeaderRect(): RectF? {
        if (settings.view != "push") return null
        val value = report ?: return null
        if (starts.isEmpty()) return null
        val first = value.columns.indexOfLast { it.group == value.columns.first().group }
        val left = dateWidth + metadataWidth - viewport.x
        val right = starts[first] + left + sizes[first]
        val width = minOf(right - left, dp(112 * fontScale()))
        return RectF((left + right - width) / 2, 0f,
            (left + right + width) / 2, tableHeaderHeight)
    }

    /**
     * Returns the control only when at least 48dp of it lies between the date column and the right
     * edge; this gates both taps and the popup anchor.
     */
    fun pushDigitHeaderBounds(): RectF? {
        val value = pushDigitHeaderRect() ?: return null
        return if (minOf(width.toFloat(), value.right) - max(dateWidth, value.left) >=
            dp(48)) value else null
    }

    /**
     * If the control is scrolled out of view, this first scrolls to the "push:stats" column and
     * checks again; the callback fires only when the control is visible.
     */
    private fun requestPushDigit() {
        if (!isEnabled || settings.view != "push") return
        if (pushDigitHeaderBounds() == null) scrollToColumn("push:stats")
        pushDigitHeaderBounds()?.let {
            stopMotion()
            onPushDigitRequested?.invoke(it)
        }
    }

    /**
     * Top half: one cell for each run of consecutive columns with the same group name. Bottom
     * half: each column label. In the push view, the first run's title is replaced by the
     * push-digit control.
     */
    private fun paintHeader(canvas: Canvas) {
        val value = report ?: return
        val half = tableHeaderHeight / 2
        canvas.save()
        canvas.clipRect(dateWidth, 0f, width.toFloat(), tableHeaderHeight)
        var x = dateWidth - viewport.x
        rect(canvas, dateWidth, 0f, width.toFloat(), tableHeaderHeight, theme.header)
        if (settings.periodVisible) {
            val width = dp(72 * fontScale())
            centered(canvas, "期号", x, 0f, width, tableHeaderHeight, theme.text, 12f, true)
            x += width
        }
        if (settings.drawVisible) {
            val width = metadataWidth - if (settings.periodVisible)
                dp(72 * fontScale()) else 0f
            centered(canvas, "开奖号码", x, 0f, width, tableHeaderHeight, theme.text, 12f, true)
        }
        // Finds runs of equal group names; groups [A, A, B] give the runs 0–2 and 2–3.
        var column = 0
        while (column < value.columns.size) {
            val group = value.columns[column].group
            var end = column + 1
            while (end < value.columns.size && value.columns[end].group == group) end++
            val left = dateWidth + metadataWidth + starts[column] - viewport.x
            val right = dateWidth + metadataWidth + starts[end - 1] + sizes[end - 1] - viewport.x
            rect(canvas, left, 0f, right, half, groupTint(groupIndex(column), true))
            val pushHeader = if (column == 0 && settings.view == "push")
                pushDigitHeaderRect() else null
            if (pushHeader != null) {
                fill.color = AppTheme.current.wash
                canvas.drawRoundRect(RectF(pushHeader.left, dp(1), pushHeader.right,
                    half - dp(1)), dp(7), dp(7), fill)
                centered(canvas, "胆推动 ${settings.pushDigit} ⌄", pushHeader.left, 0f,
                    pushHeader.width(), half, AppTheme.current.accent, 12f, true)
            } else if (column != 0 || settings.view != "push") {
                centered(canvas, group, left, 0f, right - left, half, theme.text, 12f, true)
            }
            for (index in column until end) {
                val fieldLeft = dateWidth + metadataWidth + starts[index] - viewport.x
                rect(canvas, fieldLeft, half, fieldLeft + sizes[index], tableHeaderHeight,
                    groupTint(groupIndex(index), true))
                centered(canvas, value.columns[index].label, fieldLeft, half, sizes[index],
                    half, theme.text, 12f, true)
                line(canvas, fieldLeft + sizes[index], half, fieldLeft + sizes[index],
                    tableHeaderHeight, theme.grid)
            }
            column = end
        }
        canvas.restore()
        // The corner cell is painted after the restore so it covers header content scrolled left.
        rect(canvas, 0f, 0f, dateWidth, tableHeaderHeight, theme.header)
        centered(canvas, "日期", 0f, 0f, dateWidth, tableHeaderHeight, theme.text, 12f, true)
        line(canvas, 0f, tableHeaderHeight, width.toFloat(), tableHeaderHeight, theme.divider,
            dp(1.2f))
    }

    /**
     * Committed marks plus a live preview of activePoints. Points are resolved again on every
     * frame, and a mark with any point whose period or column no longer exists is skipped
     * entirely.
     */
    private fun paintMarks(canvas: Canvas) {
        val live = if (activePoints.isNotEmpty()) listOf(NativeDesktopTrendMark(
            drawingMode, activePoints.toList(), drawingText, settings.drawingStyle
        )) else emptyList()
        (marks + live).forEach { mark ->
            val points = mark.points.mapNotNull { resolvePoint(it) }
            if (points.size != mark.points.size) return@forEach
            stroke.color = Color.parseColor(mark.style.lineColor)
            stroke.strokeWidth = dp(mark.style.width.toFloat())
            // Dashed marks use 6dp on and 4dp off; the effect is cleared after each mark so later
            // strokes are solid.
            stroke.pathEffect = if (mark.type == "dash")
                DashPathEffect(floatArrayOf(dp(6).toFloat(), dp(4).toFloat()), 0f) else null
            val first = points.first()
            val last = points.last()
            // Shape marks use only the first and last points; square and circle bounds come from
            // NativeChartMarkGeometry.
            when (mark.type) {
                "rectangle" -> canvas.drawRect(minOf(first.x, last.x), minOf(first.y, last.y),
                    maxOf(first.x, last.x), maxOf(first.y, last.y), stroke)
                "square" -> {
                    val bounds = NativeChartMarkGeometry.equalBounds(
                        first.x,
                        first.y,
                        last.x,
                        last.y
                    )
                    canvas.drawRect(bounds, stroke)
                }
                "ellipse" -> canvas.drawOval(RectF(minOf(first.x, last.x), minOf(first.y, last.y),
                    maxOf(first.x, last.x), maxOf(first.y, last.y)), stroke)
                "circle" -> {
                    val bounds = NativeChartMarkGeometry.circleBounds(
                        first.x,
                        first.y,
                        last.x,
                        last.y
                    )
                    canvas.drawOval(bounds, stroke)
                }
                "text" -> {
                    // Text size is dp scaled by the raw font scale, and the baseline is shifted so
                    // the text is vertically centred on the point.
                    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.parseColor(mark.style.textColor)
                        textSize = dp(mark.style.size.toFloat()) * resources.configuration.fontScale
                        typeface = mark.style.typeface(context)
                    }
                    canvas.drawText(mark.text, first.x, first.y -
                        (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint)
                }
                else -> {
                    val path = Path().apply {
                        moveTo(first.x, first.y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    canvas.drawPath(path, stroke)
                    // Arrow heads are two 10dp strokes at ±0.45 radians around the first-to-last
                    // direction, not the direction of the final segment.
                    if (mark.type == "arrow" && points.size > 1) {
                        val angle = kotlin.math.atan2(last.y - first.y, last.x - first.x)
                        listOf(-1, 1).forEach { side ->
                            val a = angle + side * .45
                            canvas.drawLine(last.x, last.y,
                                last.x - dp(10) * cos(a).toFloat(),
                                last.y - dp(10) * sin(a).toFloat(), stroke)
                        }
                    }
                }
            }
            stroke.pathEffect = null
        }
    }

    /**
     * Maps a screen point to a period and column key plus fractions within that cell, clamped to
     * 0–1. It returns null over the date column, the header, below the view, on footer rows (which
     * have no period) and over the metadata area, where columnAt gives -1.
     */
    private fun logicalPoint(x: Float, y: Float): NativeDesktopTrendMarkPoint? {
        if (x < dateWidth || y < tableHeaderHeight || y > height) return null
        val row = floor((y - tableHeaderHeight + viewport.y) / rowHeight).toInt()
        val period = orderedRows.getOrNull(row)?.period ?: return null
        val bodyX = x - dateWidth + viewport.x - metadataWidth
        val column = columnAt(bodyX)
        val key = report?.columns?.getOrNull(column)?.key ?: return null
        return NativeDesktopTrendMarkPoint(
            period,
            key,
            ((bodyX - starts[column]) / sizes[column]).coerceIn(0f, 1f),
            ((y - tableHeaderHeight + viewport.y) / rowHeight - row).coerceIn(0f, 1f)
        )
    }

    /**
     * Inverse of logicalPoint under the current geometry and scroll; null when the period or
     * column is no longer in the report.
     */
    private fun resolvePoint(point: NativeDesktopTrendMarkPoint): PointF? {
        val row = orderedRows.indexOfFirst { it.period == point.period }
        val column = report?.columns?.indexOfFirst { it.key == point.column } ?: -1
        if (row < 0 || column < 0) return null
        return PointF(
            dateWidth + metadataWidth + starts[column] + point.x * sizes[column] - viewport.x,
            tableHeaderHeight + (row + point.y) * rowHeight - viewport.y
        )
    }

    /**
     * Stores the preview as a mark of the current mode, text and style, then clears the preview;
     * an empty preview is ignored.
     */
    private fun commitMark() {
        if (activePoints.isEmpty()) return
        marks += NativeDesktopTrendMark(
            drawingMode, activePoints.toList(), drawingText, settings.drawingStyle
        )
        activePoints.clear()
        onStateChanged?.invoke()
        invalidate()
    }

    /**
     * A disabled view consumes everything; without a report, events pass on. Parents are told not
     * to intercept, so they cannot take over pans.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return true
        if (report == null) return false
        parent?.requestDisallowInterceptTouchEvent(true)
        // The scale detector sees every event so it can recognise a pinch at any point.
        scaling.onTouchEvent(event)
        if (event.pointerCount > 1 || scaling.isInProgress) {
            // On the first multi-finger event, a cancel copy is sent to the GestureDetector so the
            // first finger cannot later produce a tap, long press or fling; the copy is recycled.
            if (!pinching) {
                val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                gestures.onTouchEvent(cancel)
                cancel.recycle()
            }
            pinching = true
            activePoints.clear()
            invalidate()
            return true
        }
        // After a pinch, the rest of the gesture is ignored until up or cancel, which then snaps
        // to a column.
        if (pinching) {
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) {
                pinching = false
                horizontalGesture = false
                settleColumn()
            }
            return true
        }
        // Set here too, because drawing mode never reaches the GestureDetector's onDown.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            headerGesture = event.y < tableHeaderHeight
        }
        if (drawingMode != "select" && !headerGesture) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // Polylines keep adding across separate taps; every other mode starts fresh on
                    // each down.
                    if (drawingMode != "poly") activePoints.clear()
                    logicalPoint(event.x, event.y)?.let { activePoints += it }
                }
                // Moves are ignored for polylines and text. Freehand appends up to 2,000 points;
                // other modes keep the first point and replace the second, giving a two-point
                // rubber band.
                MotionEvent.ACTION_MOVE -> if (drawingMode !in setOf("poly", "text")) {
                    logicalPoint(event.x, event.y)?.let {
                        if (drawingMode == "free") {
                            if (activePoints.size < 2_000) activePoints += it
                        } else {
                            if (activePoints.size > 1) activePoints.removeAt(activePoints.lastIndex)
                            activePoints += it
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Text marks commit at the touch-down point, or, if the text is blank, drop
                    // the point and raise a notice.
                    if (drawingMode == "text") {
                        if (drawingText.isBlank()) {
                            activePoints.clear()
                            onNotice?.invoke("请先输入标注文字")
                        } else commitMark()
                    } else if (drawingMode != "poly") {
                        logicalPoint(event.x, event.y)?.let { activePoints += it }
                        // The release point is added, but the mark is kept only when the finger
                        // travelled more than 6dp (horizontal plus vertical distance); a tap is
                        // discarded.
                        if (abs(event.x - downX) + abs(event.y - downY) > dp(6)) commitMark()
                        else activePoints.clear()
                    }
                }
                MotionEvent.ACTION_CANCEL -> activePoints.clear()
            }
        } else {
            // Snapping on release happens only when no fling started; a running fling snaps later
            // through flingingColumns in computeScroll.
            gestures.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP && horizontalGesture &&
                scroller.isFinished) settleColumn()
            if (event.actionMasked == MotionEvent.ACTION_CANCEL) horizontalGesture = false
        }
        invalidate()
        return true
    }

    /**
     * Overridden so accessibility and lint treat the view as clickable; the result is always true.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Three phases. While the scroller runs, the viewport follows it with the unlocked axis pinned
     * at its anchor. When a snap ends, x is set exactly to the target and state listeners are
     * notified. When a horizontal fling ends, a snap starts.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            viewport.moveTo(
                if (panAxis == PanAxis.VERTICAL) panAnchorX else scroller.currX.toFloat(),
                if (panAxis == PanAxis.HORIZONTAL) panAnchorY else scroller.currY.toFloat()
            )
            updateDescription()
            postInvalidateOnAnimation()
        } else if (settlingColumns) {
            viewport.moveTo(columnTarget, viewport.y)
            settlingColumns = false
            horizontalGesture = false
            updateDescription()
            invalidate()
            onStateChanged?.invoke()
        } else if (flingingColumns) {
            flingingColumns = false
            settleColumn()
        }
    }

    /**
     * Snap stops are 0, the end of the period column, the end of the metadata area, and each
     * column's start offset by metadataWidth, without duplicates and in order. Period 72, metadata
     * 242 and starts [0, 32] give [0, 72, 242, 274].
     */
    private fun columnBoundaries(): List<Float> {
        val marks = mutableListOf(0f)
        if (settings.periodVisible) marks += dp(72 * fontScale())
        marks += metadataWidth
        starts.forEach { marks += metadataWidth + it }
        return marks.distinct().sorted()
    }

    /**
     * Animates over 140 ms to the nearest boundary; if already within 0.01 px, it only notifies
     * listeners.
     */
    private fun settleColumn() {
        val target = nearestColumnBoundary()
        horizontalGesture = false
        if (abs(target - viewport.x) < .01f) {
            onStateChanged?.invoke()
            return
        }
        settlingColumns = true
        // Locking the axis to horizontal and anchoring y keeps computeScroll from moving y during
        // the snap.
        panAxis = PanAxis.HORIZONTAL
        panAnchorY = viewport.y
        columnTarget = target
        // The scroller works in whole pixels, so it may stop short; the exact target is applied
        // when it finishes.
        scroller.startScroll(viewport.x.toInt(), viewport.y.toInt(),
            (target - viewport.x).toInt(), 0, 140)
        postInvalidateOnAnimation()
    }

    /**
     * Only boundaries at or before the viewport's maximum x are eligible; with none, the result is
     * 0.
     */
    private fun nearestColumnBoundary(): Float {
        val maxTarget = viewport.maxX
        return columnBoundaries().filter { it <= maxTarget }
            .minByOrNull { abs(it - viewport.x) } ?: 0f
    }
    /**
     * Snaps instantly, without animation.
     */
    fun alignRestoredColumn() {
        viewport.moveTo(nearestColumnBoundary(), viewport.y)
        updateDescription()
        invalidate()
    }

    /**
     * Header taps only act on the push-digit control. Taps on the two preselection rows add a
     * column key, or remove it if already present. Data-row taps select the row, plus the column
     * when the tap is right of the date column and on a data column.
     */
    private fun selectAt(x: Float, y: Float) {
        if (y < tableHeaderHeight) {
            pushDigitHeaderBounds()?.let { if (it.contains(x, y)) requestPushDigit() }
            return
        }
        val rowIndex = floor((y - tableHeaderHeight + viewport.y) / rowHeight).toInt()
        val columnIndex = columnAt(x - dateWidth + viewport.x - metadataWidth)
        val rows = orderedRows
        // The x check is needed because the date column covers data that has scrolled under it.
        if (rowIndex in rows.size until rows.size + 2 && x >= dateWidth &&
            columnIndex >= 0) {
            val key = report!!.columns[columnIndex].key
            if (!predictions[rowIndex - rows.size].add(key)) predictions[rowIndex - rows.size]
                .remove(key)
            onStateChanged?.invoke()
            invalidate()
            return
        }
        val row = rows.getOrNull(rowIndex) ?: return
        selectedPeriod = row.period
        val column = if (x >= dateWidth) report?.columns?.getOrNull(columnIndex) else null
        selectedColumn = column?.key
        onRowSelected?.invoke(row, column, if (column == null) null else row.cells[columnIndex])
        updateDescription()
        // The refreshed description is spoken so the selection is announced.
        announceForAccessibility(contentDescription)
        invalidate()
    }

    /**
     * Reported as a grid with scroll actions; the push view adds a custom action that opens the
     * push-digit control.
     */
    override fun onInitializeAccessibilityNodeInfo(info: android.view.accessibility.AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.GridView"
        info.isScrollable = viewport.maxY > 0 || viewport.maxX > 0
        info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        if (settings.view == "push" && isEnabled) info.addAction(
            android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction(
                android.R.attr.label, "切换推动数字，当前${settings.pushDigit}"))
    }

    /**
     * Each scroll action moves 80% of the body height; a 500 px body moves 400 px.
     */
    override fun performAccessibilityAction(action: Int, arguments: android.os.Bundle?): Boolean {
        return when (action) {
            android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                moveBy(0f, bodyHeight * .8f)
                true
            }
            android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                moveBy(0f, -bodyHeight * .8f)
                true
            }
            android.R.attr.label -> {
                requestPushDigit()
                // Reports success only when the push view is active and the view is enabled.
                settings.view == "push" && isEnabled
            }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    /**
     * Builds the spoken summary of game, view, visible columns, row and column counts, top visible
     * date, mode, selection and push digit. The report's game and view must appear in
     * NativeDesktopTrendData's tables, because first throws NoSuchElementException otherwise.
     */
    private fun updateDescription() {
        val value = report ?: return
        val visibleRow = if (rowHeight > 0) floor(viewport.y / rowHeight).toInt() else 0
        val game = NativeDesktopTrendData.games.first { it.first == value.game }.second
        val view = NativeDesktopTrendData.views.first { it.first == value.view }.second
        contentDescription = "$game$view，日期" +
            "${if (settings.dateVisible) "首列固定" else "隐藏"}，期号" +
            "${if (settings.periodVisible) "显示" else "隐藏"}，开奖号码" +
            "${if (settings.drawVisible) "显示" else "隐藏"}，近${value.rows.size}期，" +
            "${value.columns.size}列，当前${orderedRows.getOrNull(visibleRow)?.date.orEmpty()}，" +
            (if (drawingMode == "select")
                "可上下左右滑动，双指缩放，${if (settings.dateVisible) "点日期" else "点指标格"}查看详情" else
                "划线模式$drawingMode，双指缩放") +
            (selectedPeriod?.let { "，已选${it}期" } ?: "") +
            (if (settings.view == "push")
                "，推动${settings.pushDigit}，点表头切换0到9" else "")
    }

    /**
     * Draws exactly what is on screen into a bitmap of the view's size; it requires a completed
     * layout.
     */
    fun exportViewport(): android.graphics.Bitmap {
        require(width > 0 && height > 0) { "图表尚未完成布局" }
        return android.graphics.Bitmap.createBitmap(width, height,
            android.graphics.Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    }

    /**
     * Renders the whole table, not just the visible part, into full-width horizontal slices on a
     * separate view. write receives each bitmap with a 1-based index, and the bitmap is recycled
     * as soon as write returns, so it must be used before then. Returns the slice count.
     */
    suspend fun exportSlices(
        write: suspend (bitmap: android.graphics.Bitmap, index: Int) -> Unit
    ): Int {
        val value = report ?: throw IllegalArgumentException("没有可导出的图表")
        require(rowHeight > 0f) { "没有可导出的图表" }
        // documentRendering is set before setReport so its computeGeometry already uses the fixed
        // zoom-based row height; the copy never joins the window.
        val surface = NativeDesktopTrendView(context).apply {
            documentRendering = true
            setReport(value, this@NativeDesktopTrendView.settings)
            marks += this@NativeDesktopTrendView.marks
            predictions.forEachIndexed { index, values -> values += this@NativeDesktopTrendView.predictions[index] }
            selectedPeriod = this@NativeDesktopTrendView.selectedPeriod
            selectedColumn = this@NativeDesktopTrendView.selectedColumn
        }
        // The slice width covers the date column, metadata and every column, and must be between 1
        // and 16,000 px.
        val exportWidth = ceil(surface.dateWidth + surface.totalWidth).toInt()
        require(exportWidth in 1..16_000) { "图表过宽，请先缩小再导出" }
        // Each slice is kept under 4,000,000 pixels. At 2,000 px wide, slices are at most 2,000 px
        // tall; with a 144 px header and 96 px rows, that fits floor(1856 / 96) = 19 rows.
        val maxHeight = (4_000_000L / exportWidth).toInt()
        val bodyRows = floor((maxHeight - surface.tableHeaderHeight) / surface.rowHeight).toInt()
        require(bodyRows > 0) { "图表单行过大，请先缩小再导出" }
        val total = surface.orderedRows.size + surface.extraRows
        var count = 0
        // The last slice holds what remains: 50 rows at 19 per slice give slices of 19, 19 and 12.
        for (firstRow in 0 until total step bodyRows) {
            val rows = minOf(bodyRows, total - firstRow)
            val exportHeight = ceil(surface.tableHeaderHeight + rows * surface.rowHeight).toInt()
            // layout sizes the copy for this slice. The viewport is then resized so its content
            // height is the slice's top offset plus the visible body height, letting moveTo place
            // exactly that row at the top.
            surface.layout(0, 0, exportWidth, exportHeight)
            surface.viewport.resize(
                surface.totalWidth,
                firstRow * surface.rowHeight + exportHeight - surface.tableHeaderHeight,
                exportWidth - surface.dateWidth,
                exportHeight - surface.tableHeaderHeight
            )
            surface.viewport.moveTo(0f, firstRow * surface.rowHeight)
            val bitmap = android.graphics.Bitmap.createBitmap(
                exportWidth,
                exportHeight,
                android.graphics.Bitmap.Config.ARGB_8888
            )
            // The bitmap is recycled even when drawing or write throws.
            try {
                surface.draw(Canvas(bitmap))
                count++
                write(bitmap, count)
            } finally {
                bitmap.recycle()
            }
        }
        return count
    }

    /**
     * x is measured from the end of the metadata area; the result is -1 when x is negative, past
     * the last column, or when there are no columns. The search is a linear scan.
     */
    private fun columnAt(x: Float): Int {
        if (x < 0 || starts.isEmpty() || x >= starts.last() + sizes.last()) return -1
        return starts.indices.firstOrNull { x >= starts[it] && x < starts[it] + sizes[it] } ?: -1
    }

    /**
     * Counts group-name changes up to the column, so runs are numbered 0, 1, 2 in order; a name
     * that returns later gets a new number. Groups [A, A, B, A] give column 3 the index 2.
     */
    private fun groupIndex(column: Int): Int {
        val values = report?.columns.orEmpty()
        return (1..column).count { values[it].group != values[it - 1].group }
    }

    /**
     * Tints alternate by group parity; in dark themes all header cells use the header colour.
     */
    private fun groupTint(group: Int, header: Boolean = false): Int = if (theme.dark)
        if (header) theme.header else if (group % 2 == 0) theme.background else theme.alternate
    else if (header) (if (group % 2 == 0) theme.header else theme.alternate) else
        (if (group % 2 == 0) theme.background else theme.alternate)

    private fun rect(c: Canvas, l: Float, t: Float, r: Float, b: Float, color: Int) {
        fill.color = color
        c.drawRect(l, t, r, b, fill)
    }

    /**
     * The dash effect is cleared on every call so a dashed mark cannot leak into grid lines.
     */
    private fun line(
        canvas: Canvas,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        lineColor: Int,
        lineWidth: Float = dp(0.6f),
    ) {
        stroke.color = lineColor
        stroke.strokeWidth = lineWidth
        stroke.pathEffect = null
        canvas.drawLine(x1, y1, x2, y2, stroke)
    }

    /**
     * Text size is in scaled pixels and shrinks to fit the width minus 4dp, with 4dp as the
     * minimum allowed width; a label measuring 60 px in 40 px of room is scaled by two thirds. The
     * text is clipped to its box and vertically centred using the font metrics.
     */
    private fun centered(
        canvas: Canvas,
        label: String,
        l: Float,
        t: Float,
        w: Float,
        h: Float,
        textColor: Int,
        textSize: Float,
        bold: Boolean = false,
    ) {
        if (label.isEmpty() || w <= 0) return
        text.color = textColor
        text.textAlign = Paint.Align.CENTER
        text.isFakeBoldText = bold
        text.textSize = textSize * resources.displayMetrics.scaledDensity
        val allowed = (w - dp(4)).coerceAtLeast(dp(4))
        if (text.measureText(label) > allowed) text.textSize *= allowed / text.measureText(label)
        val saved = canvas.save()
        canvas.clipRect(l, t, l + w, t + h)
        canvas.drawText(label, l + w / 2, t + (h - text.fontMetrics.ascent - text.fontMetrics.descent) / 2, text)
        canvas.restoreToCount(saved)
    }

    /**
     * Thumbs are 3dp bars whose length is proportional to the visible fraction, with a 24dp
     * minimum; 300 px visible of 900 px total gives a 100 px thumb, positioned in proportion to
     * the offset.
     */
    private fun paintScrollbars(c: Canvas) {
        if (viewport.maxX > 0) {
            val available = width - dateWidth
            val thumb = maxOf(dp(24), available * available / totalWidth)
            val left = dateWidth + viewport.x / viewport.maxX * (available - thumb)
            rect(c, left, height - dp(3), left + thumb, height.toFloat(), theme.divider)
        }
        if (viewport.maxY > 0) {
            val available = bodyHeight
            val thumb = maxOf(dp(24),
                available * available / ((orderedRows.size + extraRows) * rowHeight))
            val top = tableHeaderHeight + viewport.y / viewport.maxY * (available - thumb)
            rect(c, width - dp(3), top, width.toFloat(), top + thumb, theme.divider)
        }
    }

    /**
     * Never below 1, so a small system font does not shrink the table, while a larger one widens
     * it.
     */
    private fun fontScale() = resources.configuration.fontScale.coerceAtLeast(1f)
    private fun dp(v: Int) = dp(v.toFloat())
    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
}
