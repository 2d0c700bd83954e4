/*
 * Converts trend drawings and drawing styles to JSON strings and back, clamping numeric fields and
 * trimming text on both sides. encode writes at most the last 100 drawings and the first 32 points
 * of each, while decode reads at most the first 100 entries and skips anything malformed rather
 * than failing. Any parse error in decode or decodeStyle yields an empty list or the default
 * style, so a corrupt stored string quietly resets to defaults. Point clamping is delegated to
 * clamped() on the point type in both directions.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeTrendDrawingCodec {
    /**
     * Cap on stored drawings; encode keeps the list's tail, decode keeps the first entries it
     * reads.
     */
    private const val MAX_DRAWINGS = 100
    private const val MAX_POINTS = 32

    fun encode(drawings: List<NativeTrendDrawing>): String {
        val array = JSONArray()
        // With 130 drawings, only indices 30 to 129 are written, in their original order.
        drawings.takeLast(MAX_DRAWINGS).forEach { drawing ->
            val points = JSONArray()
            drawing.points.take(MAX_POINTS).forEach { point ->
                val clamped = point.clamped()
                points.put(JSONObject().put("x", clamped.x).put("y", clamped.y))
            }
            array.put(
                JSONObject()
                    .put("id", drawing.id)
                    .put("type", drawing.type)
                    .put("text", drawing.text.take(80))
                    .put("color", drawing.color)
                    .put("widthDp", drawing.widthDp.coerceIn(1f, 8f).toDouble())
                    .put("textColor", drawing.textColor)
                    .put("backgroundColor", drawing.backgroundColor)
                    .put("fontSizeDp", drawing.fontSizeDp.coerceIn(10f, 36f).toDouble())
                    .put("backgroundShape", drawing.backgroundShape)
                    .put("points", points),
            )
        }
        return array.toString()
    }

    /**
     * The whole parse is inside runCatching, so a string that is not a JSON array returns an empty
     * list instead of throwing.
     */
    fun decode(raw: String): List<NativeTrendDrawing> = runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until minOf(array.length(), MAX_DRAWINGS)) {
                // Non-object entries are skipped but still count toward the 100-entry limit,
                // because the loop bound uses the raw array length.
                val item = array.optJSONObject(index) ?: continue
                val type = item.optString("type")
                // A missing type reads as an empty string, which isDrawable rejects, as it does
                // "select".
                if (!NativeTrendDrawingType.isDrawable(type)) continue
                val pointsArray = item.optJSONArray("points") ?: continue
                val points = buildList {
                    for (pointIndex in 0 until minOf(pointsArray.length(), MAX_POINTS)) {
                        val point = pointsArray.optJSONObject(pointIndex) ?: continue
                        add(
                            NativeTrendDrawingPoint(
                                x = point.optDouble("x", 0.0).toFloat(),
                                y = point.optDouble("y", 0.0).toFloat(),
                            ).clamped(),
                        )
                    }
                }
                // A drawing whose points array is empty or holds no objects is dropped entirely.
                if (points.isNotEmpty()) {
                    add(
                        NativeTrendDrawing(
                            id = item.optLong("id", index.toLong()),
                            type = type,
                            text = item.optString("text").take(80),
                            color = item.optInt("color", 0xFFCF3C46.toInt()),
                            widthDp = item.optDouble("widthDp", 2.0).toFloat().coerceIn(1f, 8f),
                            textColor = item.optInt("textColor", 0xFFFFFFFF.toInt()),
                            backgroundColor = item.optInt("backgroundColor", 0xFFB51F36.toInt()),
                            fontSizeDp = item.optDouble("fontSizeDp", 14.0).toFloat().coerceIn(10f, 36f),
                            backgroundShape = item.optString("backgroundShape", "rounded")
                                .takeIf { it in setOf("none", "rounded", "rectangle", "ellipse") }
                                ?: "rounded",
                            points = points,
                        ),
                    )
                }
            }
        }
    }.getOrDefault(emptyList())

    fun encodeStyle(style: NativeTrendDrawingStyle): String =
        JSONObject()
            .put("color", style.color)
            .put("widthDp", style.widthDp.coerceIn(1f, 8f).toDouble())
            .put("textColor", style.textColor)
            .put("backgroundColor", style.backgroundColor)
            .put("fontSizeDp", style.fontSizeDp.coerceIn(10f, 36f).toDouble())
            .put("backgroundShape", style.backgroundShape)
            .toString()

    /**
     * A parse failure returns a default NativeTrendDrawingStyle; otherwise normalized() applies
     * the width, font and shape limits.
     */
    fun decodeStyle(raw: String): NativeTrendDrawingStyle = runCatching {
        val item = JSONObject(raw)
        NativeTrendDrawingStyle(
            color = item.optInt("color", 0xFFCF3C46.toInt()),
            widthDp = item.optDouble("widthDp", 2.0).toFloat(),
            textColor = item.optInt("textColor", 0xFFFFFFFF.toInt()),
            backgroundColor = item.optInt("backgroundColor", 0xFFB51F36.toInt()),
            fontSizeDp = item.optDouble("fontSizeDp", 14.0).toFloat(),
            backgroundShape = item.optString("backgroundShape", "rounded"),
        )
            .normalized()
    }.getOrDefault(NativeTrendDrawingStyle())
}
