/*
 * Draws a scrollable omission-trend grid for a NativeTrendReport on a Canvas, and lets the user
 * select cells and sketch annotations over it. Setters store the report, display flags, zoom and
 * drawing style, and then request a layout or a redraw. onDraw paints the headers, the trend
 * lines, each row's cells and then the saved and draft drawings, in that order. onTouchEvent
 * either turns a short tap into a cell selection or builds a draft drawing, and finishDrawing
 * commits it. Drawing points are stored in normalized view coordinates, so they rescale whenever
 * the measured size changes.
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
import android.view.MotionEvent
import android.view.View
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Layout depends on dp sizes derived from zoom and the report's game, and onMeasure reports the
 * full grid size rather than the visible size.
 */
internal class NativeTrendChartView(context: Context) : View(context) {
    private var report: NativeTrendReport? = null
    private var showOmission: Boolean = true
    private var showDrawNumbers: Boolean = true
    private var showLayer: Boolean = false
    private var showTrend: Boolean = true
    /**
     * Holds only keys present in relationPaints, because setRelationModes filters them on the way
     * in.
     */
    private var relationModes: Set<String> = emptySet()
    /**
     * Either "select", which enables tap-to-select, or a mode that
     * NativeTrendDrawingType.isDrawable accepts.
     */
    private var drawingMode: String = "select"
    private var drawingText: String = ""
    private var drawingColor: Int = 0xFFCF3C46.toInt()
    private var drawingWidthDp: Float = 2f
    private var drawingTextColor: Int = Color.WHITE
    private var drawingBackgroundColor: Int = 0xFFB51F36.toInt()
    private var drawingFontSizeDp: Float = 14f
    private var drawingBackgroundShape: String = "rounded"
    private val relationPaints = mapOf(
        "consecutive" to Color.rgb(51, 127, 177),
        "diagonal" to Color.rgb(118, 100, 168),
        "drop" to Color.rgb(221, 119, 49)
    )
    /**
     * Committed drawings, in order. undoDrawing removes from the end, and listeners get copies.
     */
    private var drawings: MutableList<NativeTrendDrawing> = mutableListOf()
    /**
     * Vertices of the freehand or polyline draft being built, as normalized 0..1 fractions of the
     * view size.
     */
    private val drawingPoints: MutableList<NativeTrendDrawingPoint> = mutableListOf()
    /**
     * Anchor of a two-point shape or a text label while it is being drawn. When null, no draft is
     * active outside polyline and freehand modes.
     */
    private var drawingStart: NativeTrendDrawingPoint? = null
    private var drawingEnd: NativeTrendDrawingPoint? = null
    private var onDrawingsChanged: ((List<NativeTrendDrawing>) -> Unit)? = null
    private var onDrawingNotice: ((String) -> Unit)? = null
    /**
     * The ACTION_DOWN position, kept so ACTION_UP can tell a tap (at most 12dp of movement) from a
     * drag.
     */
    private var downX = 0f
    private var downY = 0f
    private var zoom: Float = 1f
    /**
     * -1 means no cell is selected. setReport resets it because the old indices may not exist in
     * the new report.
     */
    private var selectedRow: Int = -1
    private var selectedColumn: Int = -1
    private var onPointSelected: ((NativeTrendRow, NativeTrendColumn, NativeTrendPoint) -> Unit)? = null

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(218, 229, 226)
        strokeWidth = dp(1f)
    }
    private val decadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(154, 177, 172)
        strokeWidth = dp(2f)
    }
    private val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(234, 242, 240)
        style = Paint.Style.FILL
    }
    private val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(247, 250, 249)
        style = Paint.Style.FILL
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(60, 78, 74)
        textSize = dp(11f)
        textAlign = Paint.Align.CENTER
    }
    private val headerTextPaint = Paint(textPaint).apply {
        color = Color.rgb(24, 45, 43)
        isFakeBoldText = true
    }
    private val hitTextPaint = Paint(textPaint).apply {
        color = Color.WHITE
        isFakeBoldText = true
    }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(221, 119, 49)
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
    }
    private val layerWarmPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(54, 221, 119, 49)
        style = Paint.Style.FILL
    }
    private val layerHotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(54, 190, 63, 63)
        style = Paint.Style.FILL
    }
    private val trendPaints = intArrayOf(
        Color.rgb(207, 60, 70),
        Color.rgb(51, 127, 177),
        Color.rgb(47, 143, 105),
        Color.rgb(170, 120, 45),
        Color.rgb(118, 100, 168)
    )
    private val hitColors = intArrayOf(
        Color.rgb(15, 111, 100),
        Color.rgb(221, 119, 49),
        Color.rgb(63, 103, 151),
        Color.rgb(137, 85, 141),
        Color.rgb(83, 125, 62)
    )

    init {
        // Gives appRefresh a callback that invalidates the view, so the next onDraw re-reads the
        // AppTheme palette.
        appRefresh(this) { invalidate() }
    }

    fun setReport(value: NativeTrendReport) {
        report = value
        // The selection is cleared so it never points at a row or column of the previous report.
        selectedRow = -1
        selectedColumn = -1
        updateContentDescription()
        // Measured size depends on row count, column count and the game-specific draw column, so a
        // new report needs a new layout.
        requestLayout()
        invalidate()
    }

    fun setDisplaySettings(
        showOmission: Boolean,
        showDrawNumbers: Boolean,
        showLayer: Boolean = false,
        showTrend: Boolean = true
    ) {
        this.showOmission = showOmission
        this.showDrawNumbers = showDrawNumbers
        this.showLayer = showLayer
        this.showTrend = showTrend
        updateContentDescription()
        invalidate()
    }

    fun setZoom(value: Float) {
        // Cell width and row height depend on zoom, hence the requestLayout as well as the redraw.
        zoom = NativeChartZoom.normalize(value)
        updateContentDescription()
        requestLayout()
        invalidate()
    }

    fun setOnPointSelected(listener: ((NativeTrendRow, NativeTrendColumn, NativeTrendPoint) -> Unit)?) {
        onPointSelected = listener
    }

    fun setRelationModes(modes: Set<String>) {
        // Unknown mode names are dropped, so drawRelationMarks can call getValue on every mode it
        // receives.
        relationModes = modes.filter { relationPaints.containsKey(it) }.toSet()
        updateContentDescription()
        invalidate()
    }

    fun setDrawings(value: List<NativeTrendDrawing>) {
        drawings = value.toMutableList()
        updateContentDescription()
        invalidate()
    }

    fun setDrawingMode(mode: String) {
        // Unrecognized modes fall back to "select". Any half-built draft is discarded so it cannot
        // carry into the new mode.
        drawingMode = if (mode == "select" || NativeTrendDrawingType.isDrawable(mode)) mode else "select"
        drawingStart = null
        drawingEnd = null
        drawingPoints.clear()
        invalidate()
    }

    fun setDrawingText(value: String) {
        // Text is trimmed and cut to 80 characters. finishDrawing rejects a text label when the
        // result is blank.
        drawingText = value.trim().take(80)
    }

    fun setDrawingStyle(
        color: Int,
        widthDp: Float,
        textColor: Int = Color.WHITE,
        backgroundColor: Int = 0xFFB51F36.toInt(),
        fontSizeDp: Float = 14f,
        backgroundShape: String = "rounded"
    ) {
        drawingColor = color
        // Clamped ranges: stroke width 1–8dp and font size 10–36dp. A shape outside the four known
        // names becomes "rounded".
        drawingWidthDp = widthDp.coerceIn(1f, 8f)
        drawingTextColor = textColor
        drawingBackgroundColor = backgroundColor
        drawingFontSizeDp = fontSizeDp.coerceIn(10f, 36f)
        drawingBackgroundShape = backgroundShape.takeIf { it in setOf("none", "rounded", "rectangle", "ellipse") }
            ?: "rounded"
    }

    fun setOnDrawingsChanged(listener: ((List<NativeTrendDrawing>) -> Unit)?) {
        onDrawingsChanged = listener
    }

    fun setOnDrawingNotice(listener: ((String) -> Unit)?) {
        onDrawingNotice = listener
    }

    fun undoDrawing() {
        if (drawings.isEmpty()) return
        drawings.removeAt(drawings.lastIndex)
        onDrawingsChanged?.invoke(drawings.toList())
        updateContentDescription()
        invalidate()
    }

    fun clearDrawings() {
        if (drawings.isEmpty()) return
        drawings.clear()
        onDrawingsChanged?.invoke(emptyList())
        updateContentDescription()
        invalidate()
    }

    /**
     * Header plus one row height per row, e.g. 30 rows at zoom 1 give 64 + 30 × 44 = 1384dp,
     * scaled by density.
     */
    fun contentHeight(): Int = (headerHeight() + (report?.rows?.size ?: 0) * rowHeight()).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no report, the width is laid out as if there were one column.
        val columnCount = report?.columns?.size ?: 1
        // Example at zoom 1 for a game with the 104dp draw column and 10 columns: 112 + 104 + 10 ×
        // 48 = 696dp.
        val width = (periodWidth() + drawWidth() + columnCount * cellWidth()).toInt()
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(contentHeight(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Paint colors are reassigned from the theme on every frame, before the null-report
        // return, so a theme change shows on the next invalidate.
        val palette = AppTheme.colors(context)
        canvas.drawColor(palette.panel)
        gridPaint.color = palette.border
        decadePaint.color = palette.muted
        headerPaint.color = palette.chartHeader
        metaPaint.color = palette.field
        textPaint.color = palette.muted
        headerTextPaint.color = palette.text
        val value = report ?: return
        val periodW = periodWidth()
        val drawW = drawWidth()
        val cellW = cellWidth()
        val headerH = headerHeight()
        val halfHeader = headerH / 2f
        val dataLeft = periodW + drawW

        canvas.drawRect(0f, 0f, width.toFloat(), headerH, headerPaint)
        // The period and draw-number columns get a full-height background band behind the data
        // cells.
        canvas.drawRect(0f, 0f, dataLeft, height.toFloat(), metaPaint)
        drawCentered(canvas, "期号", 0f, periodW, 0f, headerH, headerTextPaint)
        drawCentered(canvas, "开奖号", periodW, dataLeft, 0f, headerH, headerTextPaint)

        value.groups.forEachIndexed { groupIndex, group ->
            val left = dataLeft + group.startColumn * cellW
            val right = left + group.columnCount * cellW
            // Group header bands alternate between the header and field colors by group index.
            val paint = Paint(headerPaint).apply {
                color = if (groupIndex % 2 == 0) palette.chartHeader else palette.field
            }
            canvas.drawRect(left, 0f, right, halfHeader, paint)
            // The group name is clipped to at most 100dp from the group's left edge, inset 4dp, so
            // long names don't spill across wide groups.
            drawCentered(canvas, group.name, left + dp(4f), min(right, left + dp(100f)), 0f, halfHeader, headerTextPaint)
        }
        value.columns.forEachIndexed { column, value ->
            val left = dataLeft + column * cellW
            drawCentered(canvas, value.display, left, left + cellW, halfHeader, headerH, headerTextPaint)
        }
        if (showTrend) {
            // Trend lines are painted before the cells, so hit badges, omission numbers and layer
            // shading draw on top of them.
            drawTrendLines(canvas, value, dataLeft, cellW)
        }

        value.rows.forEachIndexed { rowIndex, row ->
            val top = headerH + rowIndex * rowHeight()
            val bottom = top + rowHeight()
            drawCentered(canvas, row.period, 0f, periodW, top, bottom, textPaint)
            // When draw numbers are hidden, a fixed placeholder string replaces them in both the
            // grid and the row text.
            val draws = if (showDrawNumbers) {
                row.drawNumbers.joinToString(" ") { formatNumber(it) }
            } else {
                "已隐藏"
            }
            drawCentered(canvas, draws, periodW, dataLeft, top, bottom, textPaint)
            row.points.forEachIndexed { column, point ->
                val left = dataLeft + column * cellW
                val right = left + cellW
                // Layer shading only applies to cells without a hit. A hit cell always shows its
                // badge.
                if (!point.hit && showLayer) {
                    layerPaint(point.omission, value)?.let { canvas.drawRect(left, top, right, bottom, it) }
                }
                if (point.hit) {
                    // Takes the last group whose startColumn is at or before this column; -1 (the
                    // column precedes every group) becomes 0. Example: groups starting at 0 and 5
                    // give column 7 group 1.
                    val groupIndex = value.groups.indexOfLast { column >= it.startColumn }.coerceAtLeast(0)
                    val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // Badge color cycles through the five hitColors by group index, so group 5
                        // reuses the first color.
                        color = hitColors[groupIndex % hitColors.size]
                        style = Paint.Style.FILL
                    }
                    // The circle radius is 34% of the smaller cell dimension, so it stays inside
                    // the cell at any zoom.
                    canvas.drawCircle((left + right) / 2f, (top + bottom) / 2f, min(cellW, rowHeight()) * 0.34f, badgePaint)
                    drawCentered(canvas, value.columns[column].display, left, right, top, bottom, hitTextPaint)
                } else if (showOmission) {
                    drawCentered(canvas, point.omission.toString(), left, right, top, bottom, textPaint)
                }
                if (rowIndex == selectedRow && column == selectedColumn) {
                    val inset = dp(2f)
                    canvas.drawRoundRect(left + inset, top + inset, right - inset, bottom - inset, dp(4f), dp(4f), selectedPaint)
                }
                // Relation marks are drawn for every cell, hit or not;
                // NativeTrendRelations.matches decides which of the active modes apply.
                drawRelationMarks(
                    canvas,
                    left,
                    top,
                    right,
                    bottom,
                    NativeTrendRelations.matches(value, rowIndex, column, relationModes)
                )
                canvas.drawLine(right, top, right, bottom, gridPaint)
            }
            // Every tenth row boundary uses the thicker decade paint, e.g. rowIndex 9 gives (9 +
            // 1) % 10 == 0.
            canvas.drawLine(0f, bottom, width.toFloat(), bottom, if ((rowIndex + 1) % 10 == 0) decadePaint else gridPaint)
        }
        canvas.drawLine(periodW, 0f, periodW, height.toFloat(), gridPaint)
        canvas.drawLine(dataLeft, 0f, dataLeft, height.toFloat(), decadePaint)
        canvas.drawLine(0f, halfHeader, width.toFloat(), halfHeader, gridPaint)
        canvas.drawLine(0f, headerH, width.toFloat(), headerH, decadePaint)
        // Drawings are painted last, so they sit above the grid and all cell content.
        drawDrawings(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                if (drawingMode != "select") {
                    // Stops a scrolling parent from intercepting the gesture while a shape is
                    // being drawn. It is released on UP or CANCEL.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    val point = normalizedPoint(event.x, event.y)
                    // Each tap in polyline mode appends one vertex. drawingStart stays on the
                    // first vertex, and the polyline is committed only when finishDrawing is
                    // called.
                    if (drawingMode == "polyline") {
                        drawingPoints.add(point)
                        drawingStart = drawingPoints.first()
                        drawingEnd = point
                    } else if (drawingMode == "freehand") {
                        // A new freehand stroke starts from scratch, discarding points from any
                        // earlier stroke.
                        drawingPoints.clear()
                        drawingPoints.add(point)
                        drawingStart = point
                        drawingEnd = point
                    } else {
                        drawingStart = point
                        drawingEnd = point
                    }
                    invalidate()
                }
                // Consuming DOWN is what makes this view receive the MOVE and UP events that
                // follow.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (drawingMode == "freehand" && drawingPoints.isNotEmpty()) {
                    val point = normalizedPoint(event.x, event.y)
                    val last = drawingPoints.last()
                    // A point is added only after it moves at least 0.002 of the view size from
                    // the last one, which limits the vertex count of slow strokes.
                    if (hypot(point.x - last.x, point.y - last.y) >= 0.002f) drawingPoints.add(point)
                    drawingEnd = point
                    invalidate()
                } else if (drawingStart != null && drawingMode != "polyline") {
                    drawingEnd = normalizedPoint(event.x, event.y)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Polyline UP only gives control back to the parent. The vertex was already added
                // on DOWN.
                if (drawingMode == "polyline") {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    invalidate()
                } else if (drawingStart != null) {
                    finishDrawing()
                    parent?.requestDisallowInterceptTouchEvent(false)
                } else if (Math.abs(event.x - downX) > dp(12f) || Math.abs(event.y - downY) > dp(12f)) {
                    return true
                } else
                    report?.let { value ->
                        // floor keeps taps above or left of the grid out of row/column 0
                        val row = floor((event.y - headerHeight()) / rowHeight()).toInt()
                        // Example at zoom 1 with the 104dp draw column: x = 216 + 100dp gives
                        // floor(100 / 48) = column 2, and y = 64 + 98dp gives floor(98 / 44) = row
                        // 2.
                        val column = floor((event.x - periodWidth() - drawWidth()) / cellWidth()).toInt()
                        // Taps outside the grid, including those in the header or the period and
                        // draw columns, fall outside these index ranges and are ignored.
                        if (row in value.rows.indices && column in value.columns.indices) {
                            selectedRow = row
                            selectedColumn = column
                            onPointSelected?.invoke(value.rows[row], value.columns[column], value.rows[row].points[column])
                            invalidate()
                        }
                    }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                drawingStart = null
                drawingEnd = null
                drawingPoints.clear()
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
        }
        return true
    }

    /**
     * Public so callers can commit a polyline, which touch events alone never finish. Text and
     * two-point shapes are committed on ACTION_UP.
     */
    fun finishDrawing() {
        if (drawingMode == "select") return
        // Freehand and polyline use their vertex list, text uses only the anchor, and the other
        // shapes use start and end.
        val points = when (drawingMode) {
            "freehand", "polyline" -> drawingPoints.toList()
            "text" -> listOfNotNull(drawingStart)
            else -> listOfNotNull(drawingStart, drawingEnd)
        }
        // Draft state is cleared before validation, so a rejected attempt is discarded rather than
        // kept for retry.
        drawingStart = null
        drawingEnd = null
        drawingPoints.clear()
        if (drawingMode == "text") {
            if (drawingText.isBlank() || points.isEmpty()) {
                onDrawingNotice?.invoke("先输入标注文字")
                invalidate()
                return
            }
            drawings.add(
                NativeTrendDrawing(
                    id = System.nanoTime(),
                    type = "text",
                    points = points,
                    text = drawingText,
                    color = drawingColor,
                    widthDp = drawingWidthDp,
                    textColor = drawingTextColor,
                    backgroundColor = drawingBackgroundColor,
                    fontSizeDp = drawingFontSizeDp,
                    backgroundShape = drawingBackgroundShape
                )
            )
        } else {
            // Needs at least two points, with the first and last at least 0.01 of the view apart.
            // A freehand stroke that ends where it began is therefore rejected.
            val valid = points.size >= 2 && hypot(points.first().x - points.last().x, points.first().y - points.last().y) >= 0.01f
            if (!valid) {
                onDrawingNotice?.invoke(if (drawingMode == "polyline") "多划线至少需要两个不同点" else "请拖动绘制图形")
                invalidate()
                return
            }
            drawings.add(NativeTrendDrawing(id = System.nanoTime(), type = drawingMode, points = points, color = drawingColor, widthDp = drawingWidthDp))
        }
        // The listener receives a copy, so later edits to drawings don't change the list it was
        // given.
        onDrawingsChanged?.invoke(drawings.toList())
        onDrawingNotice?.invoke("已添加${drawingLabel(drawingMode)}")
        updateContentDescription()
        invalidate()
    }

    // Drawing points are stored as fractions of the view size.
    private fun normalizedPoint(x: Float, y: Float): NativeTrendDrawingPoint {
        // Width and height are floored at 1 to avoid dividing by zero before layout, and results
        // are clamped to 0..1. Example: x = 540 on a 1080px-wide view gives 0.5.
        return NativeTrendDrawingPoint(
            (x / width.coerceAtLeast(1)).coerceIn(0f, 1f),
            (y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
        )
    }

    private fun drawDrawings(canvas: Canvas) {
        drawings.forEach { drawOne(canvas, it, false) }
        // Text mode has no live preview, because its label is committed on ACTION_UP.
        if (drawingMode != "select" && drawingMode != "text") {
            val points = when (drawingMode) {
                "freehand", "polyline" -> drawingPoints.toList()
                else -> listOfNotNull(drawingStart, drawingEnd)
            }
            // The draft is wrapped as a temporary drawing so drawOne can render it with the same
            // code path in draft styling.
            if (points.isNotEmpty()) drawOne(canvas, NativeTrendDrawing(0, drawingMode, points, color = drawingColor, widthDp = drawingWidthDp), true)
        }
    }

    private fun drawOne(canvas: Canvas, drawing: NativeTrendDrawing, draft: Boolean) {
        // Converts normalized points back to pixels using the current size, so drawings follow the
        // view when zoom changes its dimensions.
        val points = drawing.points.map { PointF(it.x * width, it.y * height) }
        if (points.isEmpty()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Drafts always use a fixed orange at alpha 180, while committed drawings use their
            // own color at alpha 235.
            color = if (draft) 0xFFDD7731.toInt() else drawing.color
            style = Paint.Style.STROKE
            strokeWidth = dp(drawing.widthDp)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // The dash pattern is 10dp on and 7dp off, used only for the "dash" type.
            pathEffect = if (drawing.type == "dash") DashPathEffect(floatArrayOf(dp(10f), dp(7f)), 0f) else null
            alpha = if (draft) 180 else 235
        }
        when (drawing.type) {
            "line", "polyline", "freehand", "dash" -> {
                if (points.size > 1) {
                    val path = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    canvas.drawPath(path, paint)
                }
            }
            "arrow" -> {
                if (points.size > 1) {
                    // The arrow uses only the last two points, so any earlier points of an arrow
                    // drawing are not drawn.
                    val start = points[points.lastIndex - 1]
                    val end = points.last()
                    canvas.drawLine(start.x, start.y, end.x, end.y, paint)
                    drawArrowHead(canvas, start, end, paint)
                }
            }
            "rectangle" -> if (points.size > 1) canvas.drawRect(drawingBounds(points[0], points[1]), paint)
            "ellipse" -> if (points.size > 1) canvas.drawOval(drawingBounds(points[0], points[1]), paint)
            "text" -> {
                val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = drawing.backgroundColor
                    style = Paint.Style.FILL
                    alpha = 235
                }
                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = drawing.textColor
                    textSize = dp(drawing.fontSizeDp)
                    textAlign = Paint.Align.CENTER
                    isFakeBoldText = true
                }
                val point = points[0]
                // The label box is at least 52dp wide and 28dp tall, otherwise half the text width
                // or size plus 8dp padding on each side.
                val halfWidth = max(dp(26f), textPaint.measureText(drawing.text) / 2f + dp(8f))
                val halfHeight = max(dp(14f), textPaint.textSize / 2f + dp(8f))
                val labelBounds = RectF(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight)
                // Any shape name other than rectangle, ellipse or none falls through to a 6dp
                // rounded rectangle.
                when (drawing.backgroundShape) {
                    "rectangle" -> canvas.drawRect(labelBounds, backgroundPaint)
                    "ellipse" -> canvas.drawOval(labelBounds, backgroundPaint)
                    "none" -> Unit
                    else -> canvas.drawRoundRect(labelBounds, dp(6f), dp(6f), backgroundPaint)
                }
                canvas.drawText(
                    drawing.text,
                    point.x,
                    point.y - (textPaint.ascent() + textPaint.descent()) / 2f,
                    textPaint
                )
            }
        }
    }

    private fun drawArrowHead(canvas: Canvas, start: PointF, end: PointF, paint: Paint) {
        // Two 10dp strokes are angled ±30° (π/6) back from the line's direction. Example: a
        // rightward arrow (angle 0) gets tips at about (end.x − 8.66dp, end.y ∓ 5dp).
        val angle = atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble()).toFloat()
        val length = dp(10f)
        val left = PointF(
            end.x - length * cos(angle - Math.PI.toFloat() / 6f),
            end.y - length * sin(angle - Math.PI.toFloat() / 6f)
        )
        val right = PointF(
            end.x - length * cos(angle + Math.PI.toFloat() / 6f),
            end.y - length * sin(angle + Math.PI.toFloat() / 6f)
        )
        canvas.drawLine(end.x, end.y, left.x, left.y, paint)
        canvas.drawLine(end.x, end.y, right.x, right.y, paint)
    }

    /**
     * Orders the corners so the RectF has left ≤ right and top ≤ bottom for a drag in any
     * direction.
     */
    private fun drawingBounds(first: PointF, second: PointF): RectF = RectF(
        min(first.x, second.x),
        min(first.y, second.y),
        max(first.x, second.x),
        max(first.y, second.y)
    )

    private fun hypot(x: Float, y: Float): Float = kotlin.math.sqrt(x * x + y * y)

    private fun drawingLabel(type: String): String = when (type) {
        "polyline" -> "多划线"
        "freehand" -> "单划线"
        "rectangle" -> "长方形"
        "ellipse" -> "圆形"
        "dash" -> "虚线"
        "text" -> "文字标注"
        else -> "绘图"
    }

    private fun drawCentered(canvas: Canvas, text: String, left: Float, right: Float, top: Float, bottom: Float, paint: Paint) {
        // ascent is negative, so this moves the baseline below the midpoint. Example: ascent −10
        // and descent 3 lower it by 3.5px.
        val y = (top + bottom) / 2f - (paint.ascent() + paint.descent()) / 2f
        canvas.save()
        // Clipping keeps overlong text inside its cell instead of overwriting neighbors. save and
        // restore undo the clip for later draws.
        canvas.clipRect(left, top, right, bottom)
        canvas.drawText(text, (left + right) / 2f, y, paint)
        canvas.restore()
    }

    private fun updateContentDescription() {
        // Without a report, the existing description is left unchanged.
        val value = report ?: return
        val latest = value.rows.lastOrNull()
        contentDescription = buildString {
            // Summarizes zone, window, column count, latest period and draw, toggle states,
            // relations, drawing count and zoom, so every setter that changes one of these calls
            // this again.
            append("${value.zone.name}近${value.window}期遗漏走势，${value.columns.size}列")
            if (latest != null) {
                append("，最新${latest.period}期，开奖号")
                append(latest.drawNumbers.joinToString(" ") { formatNumber(it) })
            }
            append("，趋势线").append(if (showTrend) "已开启" else "已关闭")
            append("，概率层").append(if (showLayer) "已开启" else "已关闭")
            if (relationModes.isNotEmpty()) {
                append("，关系").append(
                    relationModes.joinToString("、") { mode -> relationLabel(mode) }
                )
            }
            if (drawings.isNotEmpty()) {
                append("，绘图").append(drawings.size).append("笔")
            }
            append("，缩放").append(NativeChartZoom.label(zoom))
        }
    }

    private fun drawRelationMarks(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        matches: Set<String>
    ) {
        if (matches.isEmpty()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        // Marks always follow this fixed order, and the index counts only the matched modes, so
        // present marks pack left without gaps.
        listOf("consecutive", "diagonal", "drop").filter { matches.contains(it) }.forEachIndexed { index, mode ->
            paint.color = relationPaints.getValue(mode)
            // Each mark is a 4dp × 3dp bar along the cell's bottom edge, spaced every 6dp from a
            // 4dp inset.
            val x = left + dp(4f) + index * dp(6f)
            canvas.drawRoundRect(x, bottom - dp(5f), x + dp(4f), bottom - dp(2f), dp(1f), dp(1f), paint)
        }
    }

    private fun relationLabel(mode: String): String = when (mode) {
        "consecutive" -> "连续"
        "diagonal" -> "斜连"
        "drop" -> "重号"
        else -> mode
    }

    private fun drawTrendLines(canvas: Canvas, value: NativeTrendReport, dataLeft: Float, cellW: Float) {
        // A line needs at least two rows to connect.
        if (value.rows.size < 2) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(1.35f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // For these games, each group gets one line through the first hit cell of every row in
        // that group, colored by group index.
        if (value.game == "fc3d" || value.game == "pl3" || value.game == "pl5") {
            value.groups.forEachIndexed { groupIndex, group ->
                var previous: Pair<Float, Float>? = null
                value.rows.forEachIndexed { rowIndex, row ->
                    val hitOffset = row.points.subList(group.startColumn, group.startColumn + group.columnCount).indexOfFirst { it.hit }
                    if (hitOffset >= 0) {
                        val x = dataLeft + (group.startColumn + hitOffset) * cellW
                        val y = headerHeight() + rowIndex * rowHeight()
                        val current = cellCenter(x, y, cellW, rowHeight())
                        previous?.let {
                            paint.color = trendPaints[groupIndex % trendPaints.size]
                            canvas.drawLine(it.first, it.second, current.first, current.second, paint)
                        }
                        previous = current
                    }
                }
            }
        } else {
            // For other games, only the first group's columns are traced, with one line per draw
            // position.
            val group = value.groups.firstOrNull() ?: return
            // The number of lines comes from the first row's draw count, and rows missing that
            // position are skipped.
            val drawCount = value.rows.firstOrNull()?.drawNumbers?.size ?: 0
            for (drawIndex in 0 until drawCount) {
                var previous: Pair<Float, Float>? = null
                value.rows.forEachIndexed { rowIndex, row ->
                    val drawNumber = row.drawNumbers.getOrNull(drawIndex) ?: return@forEachIndexed
                    val column = value.columns.indexOfFirst { it.number == drawNumber }
                    // Draw numbers that match no column, or a column outside the first group,
                    // break nothing: that row is skipped and the line joins the surrounding rows.
                    if (column < group.startColumn || column >= group.startColumn + group.columnCount) return@forEachIndexed
                    val x = dataLeft + column * cellW
                    val y = headerHeight() + rowIndex * rowHeight()
                    val current = cellCenter(x, y, cellW, rowHeight())
                    previous?.let {
                        paint.color = trendPaints[drawIndex % trendPaints.size]
                        canvas.drawLine(it.first, it.second, current.first, current.second, paint)
                    }
                    previous = current
                }
            }
        }
    }

    private fun cellCenter(left: Float, top: Float, width: Float, height: Float): Pair<Float, Float> =
        Pair(left + width / 2f, top + height / 2f)

    // Warm from the expected omission (rounded up), hot from twice that.
    private fun layerPaint(omission: Int, value: NativeTrendReport): Paint? {
        if (!showLayer) return null
        // Expected omission is the zone size for the three per-digit games, otherwise the zone
        // size divided by the numbers drawn per period.
        val expected = if (value.game == "fc3d" || value.game == "pl3" || value.game == "pl5") {
            (value.zone.maximum - value.zone.minimum + 1).toDouble()
        } else {
            (value.zone.maximum - value.zone.minimum + 1).toDouble() / value.zone.drawCount.toDouble()
        }
        // Example: zone 1..33 with 6 drawn gives expected 5.5, so warm is 6 and hot is 11. Zone
        // 0..9 in the per-digit games gives warm 10 and hot 20.
        val warm = expected.toInt().let { if (expected > it) it + 1 else it }.coerceAtLeast(1)
        val expectedDouble = expected * 2
        val hot = expectedDouble.toInt().let { if (expectedDouble > it) it + 1 else it }
        return when {
            omission >= hot -> layerHotPaint
            omission >= warm -> layerWarmPaint
            else -> null
        }
    }

    private fun periodWidth(): Float = dp(112f)

    private fun drawWidth(): Float = dp(
        when (report?.game) {
            "ssq" -> 210f
            "dlt" -> 210f
            "kl8" -> 360f
            else -> 104f
        }
    )

    /**
     * Cell width never falls below 44dp, e.g. zoom 0.5 gives 44dp and zoom 1.25 gives 60dp.
     */
    private fun cellWidth(): Float = dp(max(44f, 48f * zoom))

    /**
     * Row height is also floored at 44dp, so it only grows once zoom exceeds 1.1.
     */
    private fun rowHeight(): Float = dp(max(44f, 40f * zoom))

    private fun headerHeight(): Float = dp(64f)

    private fun formatNumber(number: Int): String =
        if (report?.game in setOf("kl8", "ssq", "dlt")) number.toString().padStart(2, '0') else number.toString()

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
