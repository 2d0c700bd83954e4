/*
 * Represents one drawn chart annotation as a type, a point list, optional text and a style, and
 * can save, load and draw itself. json() writes points as [x, y] pairs, and decode() reads that
 * shape back, rejecting marks with an unknown type, the "select" type, no points, or non-finite
 * coordinates. paint() uses only the first and last points for shapes and text, and every point
 * for line-like types.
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
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

internal data class NativeGraphicMark(
    val type: String,
    val points: List<PointF>,
    val text: String,
    val style: NativeDesktopTrendStyle,
) {
    fun json(): JSONObject = JSONObject()
        .put("type", type)
        .put("points", JSONArray(points.map { JSONArray(listOf(it.x, it.y)) }))
        .put("text", text)
        .put("style", style.json())

    /**
     * Stroke width and text size are the style values times 2.5. Color.parseColor throws
     * IllegalArgumentException on a colour string it cannot parse.
     */
    fun paint(canvas: Canvas, activityContext: Context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(this@NativeGraphicMark.style.lineColor)
            strokeWidth = this@NativeGraphicMark.style.width * 2.5f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Requires a non-empty point list: decode enforces this, and first() throws on an empty
        // list.
        val start = points.first()
        val end = points.last()
        // Rectangle and ellipse sort the corners with min and max, so a drag in any direction
        // gives a positive box: start (50, 80) and end (10, 20) give bounds (10, 20, 50, 80).
        when (type) {
            "rectangle" -> canvas.drawRect(RectF(min(start.x, end.x), min(start.y, end.y), max(start.x, end.x), max(start.y, end.y)), paint)
            "circle" -> canvas.drawOval(NativeChartMarkGeometry.circleBounds(start.x, start.y, end.x, end.y), paint)
            "square" -> canvas.drawRect(NativeChartMarkGeometry.equalBounds(start.x, start.y, end.x, end.y), paint)
            "ellipse" -> canvas.drawOval(RectF(min(start.x, end.x), min(start.y, end.y), max(start.x, end.x), max(start.y, end.y)), paint)
            "text" -> {
                // Text reuses the stroke paint, so it must switch to fill and replace colour, size
                // and typeface before drawing.
                paint.style = Paint.Style.FILL
                paint.color = Color.parseColor(style.textColor)
                paint.textSize = style.size * 2.5f
                paint.typeface = style.typeface(activityContext)
                // ascent is negative, so with ascent -30 and descent 8 the baseline moves down by
                // 11 and the glyphs centre vertically on start.y.
                canvas.drawText(text, start.x, start.y - (paint.ascent() + paint.descent()) / 2f, paint)
            }
            else -> {
                if (type == "dash") paint.pathEffect = DashPathEffect(floatArrayOf(15f, 10f), 0f)
                // Any type not matched above draws as a polyline through all points in order. With
                // a single point there is only moveTo, so nothing is drawn.
                canvas.drawPath(Path().apply {
                    moveTo(start.x, start.y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }, paint)
                if (type == "arrow") {
                    // The dash effect is cleared so that only the shaft of a dashed arrow is
                    // dashed, never its head.
                    paint.pathEffect = null
                    // The head angle runs from the first point to the last, not along the final
                    // segment. Two 25-unit strokes leave the end at ±0.45 radians.
                    val angle = atan2((end.y - start.y).toDouble(), (end.x - start.x).toDouble()).toFloat()
                    listOf(-1, 1).forEach { side ->
                        canvas.drawLine(
                            end.x,
                            end.y,
                            end.x - 25f * cos((angle + side * .45f).toDouble()).toFloat(),
                            end.y - 25f * sin((angle + side * .45f).toDouble()).toFloat(),
                            paint,
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Missing keys make the JSON getters throw JSONException, and a failed check throws
         * IllegalArgumentException, so a bad entry never yields a mark.
         */
        fun decode(j: JSONObject): NativeGraphicMark {
            val encodedPoints = j.getJSONArray("points")
            val points = (0 until encodedPoints.length()).map { index ->
                val point = encodedPoints.getJSONArray(index)
                PointF(point.getDouble(0).toFloat(), point.getDouble(1).toFloat())
            }
            return NativeGraphicMark(
                j.getString("type"),
                points,
                j.getString("text"),
                NativeDesktopTrendStyle.decode(j.getJSONObject("style")),
            ).also { mark ->
                require(
                    mark.type in NativeDesktopTrendMark.types.map { value -> value.first } &&
                        mark.type != "select" &&
                        points.isNotEmpty() &&
                        points.all { point -> point.x.isFinite() && point.y.isFinite() }
                ) { "图形标注无效" }
            }
        }
    }
}
