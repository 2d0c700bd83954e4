/*
 * Draws a NativeDesktopGraphicEngine model (relation graph or 彩枢图谱 atlas) in a square content
 * space of CONTENT units, mapped to the screen through NativeGraphicViewport (pan and pinch zoom).
 * The core node sits in the middle; the other nodes are laid on rings shaped by the chosen theme
 * (hexagon, circle, square, diamond or triangle), and the atlas order turns with the theme's
 * variant counter. Categories can be hidden (their nodes and edges go, the core stays). A tap on a
 * node or an edge goes to onNode or onEdge. In a drawing mode, touches make annotation marks in
 * content units, kept per kind and theme and saved through annotationState.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.elvozo.app.ImageClipboard
import com.elvozo.app.ShareFileProvider
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appRefresh
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NativeDesktopGraphicView(context: Context) : View(context) {
    companion object {
        val themes = listOf("hex" to "六边形", "circle" to "圆环", "square" to "方阵", "diamond" to "菱形", "triangle" to "三角形")
        private const val CONTENT = 1000f
        private val categoryColors = intArrayOf(
            0xFFD71927.toInt(), 0xFFE0892B.toInt(), 0xFF2F8F69.toInt(), 0xFF337FB1.toInt(), 0xFF7664A8.toInt(), 0xFF9C692D.toInt(),
        )
    }

    var onStateChanged: (() -> Unit)? = null
    var onNode: ((JSONObject) -> Unit)? = null
    var onEdge: ((JSONObject) -> Unit)? = null
    val hiddenCategories = mutableSetOf<String>()
    var drawingMode = "select"
        set(value) {
            require(value in NativeDesktopTrendMark.types.map { it.first }) { "未知标注工具" }
            field = value
            active.clear()
            invalidate()
        }
    var drawingStyle = NativeDesktopTrendStyle()
    var drawingText = ""
    /** True while a mark is being drawn, so a refresh does not wipe it. */
    val hasActiveAnnotation: Boolean get() = active.isNotEmpty()

    private var model: JSONObject? = null
    private var theme = "hex"
    private var viewport: NativeGraphicViewportState? = null
    private val marks = mutableMapOf<String, MutableList<NativeGraphicMark>>()
    private val active = mutableListOf<PointF>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var moved = false
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    init {
        appRefresh { invalidate() }
    }

    fun setTheme(value: String) {
        require(value in themes.map { it.first }) { "未知图谱形态" }
        theme = value
        active.clear()
        invalidate()
    }

    /** A refreshed model of the same period keeps the current pan and zoom. */
    fun setModel(value: JSONObject, theme: String, refreshed: Boolean) {
        require(value.getJSONArray("nodes").length() > 0) { "图形没有节点" }
        model = value
        setTheme(theme)
        if (!refreshed) viewport = null
    }

    fun reset() {
        viewport = null
        invalidate()
    }

    fun changeZoom(factor: Float) = zoomBy(factor, width / 2f, height / 2f)

    fun toggleCategory(name: String, enabled: Boolean) {
        if (enabled) hiddenCategories.remove(name) else hiddenCategories.add(name)
        invalidate()
        onStateChanged?.invoke()
    }

    fun undo() {
        val list = marks[scope()]
        if (active.isNotEmpty()) active.clear() else if (!list.isNullOrEmpty()) list.removeAt(list.lastIndex)
        invalidate()
        onStateChanged?.invoke()
    }

    fun clearMarks() {
        marks.remove(scope())
        active.clear()
        invalidate()
        onStateChanged?.invoke()
    }

    fun finishPolyline() {
        if (drawingMode == "poly" && active.size >= 2) commit(active.toList())
        active.clear()
        invalidate()
    }

    fun annotationState(): JSONObject = JSONObject().put("schema", 1).put("style", drawingStyle.json())
        .put("scopes", JSONObject().also { scopes -> marks.forEach { (key, list) -> scopes.put(key, JSONArray(list.map { it.json() })) } })

    /** Throws on any invalid entry, so a bad saved state is reported instead of half applied. */
    fun restoreAnnotations(state: JSONObject) {
        require(state.getInt("schema") == 1) { "保存的标注版本无效" }
        val style = NativeDesktopTrendStyle.decode(state.getJSONObject("style"))
        val scopes = state.getJSONObject("scopes")
        val restored = scopes.keys().asSequence().associateWith { key ->
            scopes.getJSONArray(key).let { array -> MutableList(array.length()) { NativeGraphicMark.decode(array.getJSONObject(it)) } }
        }
        drawingStyle = style
        marks.clear()
        marks.putAll(restored)
        active.clear()
        invalidate()
    }

    /** The screen as shown. */
    fun image(): Bitmap {
        require(width > 0 && height > 0 && model != null) { "图形尚未绘制" }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    }

    /** The whole picture in the current theme, fitted into a 1080 px square. */
    fun exportImage(): Bitmap = render(theme)

    /** The picture in each of the five themes, one under the other. */
    fun exportFive(): Bitmap {
        val images = themes.map { render(it.first) }
        return Bitmap.createBitmap(1080, 1080 * images.size, Bitmap.Config.ARGB_8888).also { strip ->
            val canvas = Canvas(strip)
            images.forEachIndexed { index, image -> canvas.drawBitmap(image, 0f, 1080f * index, null); image.recycle() }
        }
    }

    /** Copies the five theme images to the clipboard as five pictures; false when that fails. */
    suspend fun copyRelationImages(): Boolean = try {
        val images = themes.map { render(it.first) }
        val uris = withContext(Dispatchers.IO) {
            images.map { image -> try { ShareFileProvider.writeClipboardImage(context, encodeChartPng(image)) } finally { image.recycle() } }
        }
        withContext(Dispatchers.IO) { ImageClipboard.copyAndOffer(context as Activity, uris, "五图") }
        true
    } catch (error: Exception) {
        if (error is kotlinx.coroutines.CancellationException) throw error
        false
    }

    private fun render(themeKey: String): Bitmap {
        require(model != null) { "图形尚未绘制" }
        val bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scale = 1080f / CONTENT
        paintContent(canvas, themeKey, NativeGraphicViewportState(scale, 0f, 0f))
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (model == null || width <= 0 || height <= 0) return
        paintContent(canvas, theme, state())
    }

    private fun paintContent(canvas: Canvas, themeKey: String, view: NativeGraphicViewportState) {
        val value = model ?: return
        val colors = AppTheme.current
        canvas.drawColor(colors.page)
        val layout = layout(value, themeKey)
        canvas.save()
        canvas.translate(view.panX, view.panY)
        canvas.scale(view.scale, view.scale)
        paint.style = Paint.Style.STROKE
        edges(value).forEach { edge ->
            val from = layout[edge.getString("source")] ?: return@forEach
            val to = layout[edge.getString("target")] ?: return@forEach
            paint.color = Color.argb(150, Color.red(colors.muted), Color.green(colors.muted), Color.blue(colors.muted))
            paint.strokeWidth = 2f + 8f * edge.optDouble("value").toFloat()
            canvas.drawLine(from.x, from.y, to.x, to.y, paint)
        }
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        nodes(value).forEach { node ->
            val at = layout[node.getString("key")] ?: return@forEach
            val radius = radius(node)
            paint.color = categoryColors[node.getInt("category") % categoryColors.size]
            canvas.drawCircle(at.x, at.y, radius, paint)
            paint.color = Color.WHITE
            paint.textSize = (radius * 0.55f).coerceIn(14f, 40f)
            canvas.drawText(node.getString("name"), at.x, at.y - (paint.ascent() + paint.descent()) / 2f, paint)
            if (node.has("count")) {
                paint.color = colors.text
                paint.textSize = 16f
                canvas.drawText("${node.getInt("count")}次·遗${node.getInt("omission")}", at.x, at.y + radius + 18f, paint)
            }
        }
        (marks[scope(themeKey)].orEmpty()).forEach { it.paint(canvas, context) }
        if (themeKey == theme && active.isNotEmpty()) NativeGraphicMark(drawingMode, preview(), drawingText, drawingStyle).paint(canvas, context)
        canvas.restore()
        paint.color = colors.text
        paint.textAlign = Paint.Align.LEFT
        paint.textSize = 14f * resources.displayMetrics.scaledDensity
        value.optJSONObject("meta")?.let { meta ->
            canvas.drawText(meta.optString("title") + meta.optString("period").let { if (it.isEmpty()) "" else " · 第${it}期" }, 12f, 12f + paint.textSize, paint)
        }
    }

    private fun nodes(value: JSONObject): List<JSONObject> {
        val names = categoryNames(value)
        return value.getJSONArray("nodes").let { a -> List(a.length()) { a.getJSONObject(it) } }
            .filter { node -> node.getInt("category") == 0 || names.getOrNull(node.getInt("category")) !in hiddenCategories }
    }

    private fun edges(value: JSONObject): List<JSONObject> {
        val shown = nodes(value).map { it.getString("key") }.toSet()
        return value.getJSONArray("edges").let { a -> List(a.length()) { a.getJSONObject(it) } }
            .filter { it.getString("source") in shown && it.getString("target") in shown }
    }

    private fun categoryNames(value: JSONObject) = value.optJSONArray("categories")?.let { a -> List(a.length()) { a.getJSONObject(it).getString("name") } }.orEmpty()

    private fun radius(node: JSONObject) = if (node.getString("kind") == "core") 70f else 24f + 26f * sqrt(node.optDouble("value").toFloat().coerceIn(0f, 1f))

    /**
     * Core nodes in the middle; the others on rings of the theme's shape, ring k holding
     * sides × k places, in node order turned by the theme's variant.
     */
    private fun layout(value: JSONObject, themeKey: String): Map<String, PointF> {
        val all = value.getJSONArray("nodes").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val (core, others) = all.partition { it.getString("kind") == "core" }
        val turn = value.optJSONObject("variants")?.optInt(themeKey) ?: 0
        val ordered = if (others.isEmpty()) others else others.indices.map { others[(it + turn * 7) % others.size] }
        val sides = when (themeKey) { "square", "diamond" -> 4; "triangle" -> 3; "circle" -> 8; else -> 6 }
        val rotation = if (themeKey == "square") PI / 4 else -PI / 2
        var rings = 1
        while (sides * rings * (rings + 1) / 2 < ordered.size) rings++
        val center = CONTENT / 2f
        val spacing = (CONTENT / 2f - 60f) / rings
        val places = mutableListOf<PointF>()
        for (ring in 1..rings) {
            val radius = spacing * ring
            val count = sides * ring
            for (index in 0 until count) {
                val position = index.toFloat() / count * sides
                val side = position.toInt()
                val t = position - side
                if (themeKey == "circle") {
                    val angle = rotation + 2 * PI * index / count
                    places += PointF(center + radius * cos(angle).toFloat(), center + radius * sin(angle).toFloat())
                } else {
                    val a = rotation + 2 * PI * side / sides
                    val b = rotation + 2 * PI * (side + 1) / sides
                    places += PointF(
                        center + radius * (cos(a) * (1 - t) + cos(b) * t).toFloat(),
                        center + radius * (sin(a) * (1 - t) + sin(b) * t).toFloat(),
                    )
                }
            }
        }
        return core.associate { it.getString("key") to PointF(center, center) } +
            ordered.mapIndexed { index, node -> node.getString("key") to places[index] }
    }

    private fun state(): NativeGraphicViewportState = viewport ?: NativeGraphicViewport.fit(
        NativeGraphicViewportRect(0f, 0f, CONTENT, CONTENT),
        NativeGraphicViewportRect(0f, 0f, width.toFloat(), height.toFloat()),
    ).also { viewport = it }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        if (width <= 0 || height <= 0) return
        val screen = NativeGraphicViewportRect(0f, 0f, width.toFloat(), height.toFloat())
        val content = NativeGraphicViewportRect(0f, 0f, CONTENT, CONTENT)
        val fit = min(width, height) / CONTENT
        viewport = NativeGraphicViewport.zoom(content, screen, state(), factor, fit * 0.5f, fit * 6f, focusX, focusY)
        invalidate()
    }

    private fun scope(themeKey: String = theme) = "${model?.optString("kind").orEmpty()}:$themeKey"

    private fun content(x: Float, y: Float) = state().let { PointF((x - it.panX) / it.scale, (y - it.panY) / it.scale) }

    private fun preview(): List<PointF> = if (drawingMode in setOf("free", "poly") || active.size <= 2) active.toList() else listOf(active.first(), active.last())

    private fun commit(points: List<PointF>) {
        marks.getOrPut(scope()) { mutableListOf() } += NativeGraphicMark(drawingMode, points, drawingText, drawingStyle)
        onStateChanged?.invoke()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || model == null) return false
        scaler.onTouchEvent(event)
        if (scaler.isInProgress || event.pointerCount > 1) {
            moved = true
            // When a finger lifts, the last position moves to a finger that stays down.
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep); lastY = event.getY(keep)
            }
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; moved = false
                parent?.requestDisallowInterceptTouchEvent(true)
                if (drawingMode != "select") {
                    val point = content(event.x, event.y)
                    if (drawingMode == "text") { commit(listOf(point)); invalidate() }
                    else if (drawingMode == "poly") active += point
                    else { active.clear(); active += point }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (kotlin.math.abs(event.x - downX) + kotlin.math.abs(event.y - downY) > 12f * resources.displayMetrics.density) moved = true
                if (drawingMode == "select") {
                    val current = state()
                    viewport = NativeGraphicViewport.clamp(NativeGraphicViewportRect(0f, 0f, CONTENT, CONTENT),
                        NativeGraphicViewportRect(0f, 0f, width.toFloat(), height.toFloat()),
                        current.scale, current.panX + event.x - lastX, current.panY + event.y - lastY)
                } else if (drawingMode != "text" && drawingMode != "poly") {
                    active += content(event.x, event.y)
                }
                lastX = event.x; lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (drawingMode == "select") { if (!moved) tap(event.x, event.y) }
                else if (drawingMode !in setOf("text", "poly") && active.size >= 2) { commit(preview()); active.clear() }
                else if (drawingMode != "poly") active.clear()
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> { if (drawingMode != "poly") active.clear(); invalidate() }
        }
        return true
    }

    private fun tap(x: Float, y: Float) {
        val value = model ?: return
        val at = content(x, y)
        val layout = layout(value, theme)
        nodes(value).firstOrNull { node ->
            val center = layout[node.getString("key")] ?: return@firstOrNull false
            NativeChartHitTest.pointDistance(at.x, at.y, center.x, center.y) <= radius(node)
        }?.let { performClick(); onNode?.invoke(it); return }
        edges(value).firstOrNull { edge ->
            val from = layout[edge.getString("source")] ?: return@firstOrNull false
            val to = layout[edge.getString("target")] ?: return@firstOrNull false
            NativeChartHitTest.segmentDistance(at.x, at.y, from.x, from.y, to.x, to.y) <= 14f
        }?.let { performClick(); onEdge?.invoke(it) }
    }

    override fun performClick(): Boolean = super.performClick()
}
