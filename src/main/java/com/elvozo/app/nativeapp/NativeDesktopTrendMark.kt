/*
 * Turns a trend annotation (type, text, anchor points, style) into schema-2 JSON and back. Objects
 * without a schema are upgraded on decode, and unknown types or empty point lists are rejected.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

data class NativeDesktopTrendMark(
    val type: String,
    val points: List<NativeDesktopTrendMarkPoint>,
    val text: String = "",
    val style: NativeDesktopTrendStyle = NativeDesktopTrendStyle()
) {
    /**
     * Points are written in list order, and decode rebuilds them in that same order.
     */
    fun json(): JSONObject = JSONObject().put("type", type).put("text", text).put("points", JSONArray(points.map { it.json() })).put("schema", 2).put("style", style.json())

    companion object {
        // Pairs each tool key with its display label; decode accepts only the keys listed here.
        val types = listOf("select" to "浏览", "line" to "直线", "dash" to "虚线", "arrow" to "箭头", "rectangle" to "矩形", "ellipse" to "椭圆", "circle" to "圆形", "square" to "正方形", "free" to "自由线", "poly" to "多点线", "text" to "文字")
        fun decode(j: JSONObject): NativeDesktopTrendMark {
            // This writes schema 2 and a default style into the caller's own JSONObject, so the
            // input is changed.
            if (!j.has("schema")) j.put("schema", 2).put("style", NativeDesktopTrendStyle().json())
            require(j.getInt("schema") == 2) { "保存的标注版本无效" }
            val mark = NativeDesktopTrendMark(j.getString("type"), j.getJSONArray("points").let { a -> (0 until a.length()).map { a.getJSONObject(it).let { p -> NativeDesktopTrendMarkPoint(p.getString("period"), p.getString("column"), p.getDouble("x").toFloat(), p.getDouble("y").toFloat()) } } }, j.getString("text"), NativeDesktopTrendStyle.decode(j.getJSONObject("style")))
            // Runs after construction, so a missing field throws from the JSON getters before this
            // check.
            require(mark.type in types.map { it.first } && mark.points.isNotEmpty()) { "保存的标注无效" }
            return mark
        }
    }
}
