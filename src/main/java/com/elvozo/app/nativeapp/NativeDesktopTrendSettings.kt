/*
 * Holds the user's trend-chart settings as a mutable data class that can be written to JSON and
 * read back. Saved JSON must go through migrate first, because decode accepts only schema 6.
 * Migrate moves older schema numbers forward one step at a time. Decode then builds the object and
 * throws IllegalArgumentException for any field out of range. The allowed games and views come
 * from NativeDesktopTrendData.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default for positions is worked out from game only at construction: "pl5" gives [0,1,2,3,4]
 * and any other game gives [0,1,2]. Changing game later leaves positions as it was.
 */
data class NativeDesktopTrendSettings(
    var game: String = "fc3d",
    var view: String = "trend",
    var form: String = "DM",
    var periods: Int = 18,
    var retired: Int = 0,
    var periodVisible: Boolean = false,
    var drawVisible: Boolean = true,
    var omission: Boolean = true,
    var layer: Boolean = false,
    var lines: Boolean = true,
    var partitions: Boolean = true,
    var statistics: Boolean = false,
    var latestFirst: Boolean = false,
    var zoom: Float = 1.0f,
    var theme: Int = 0,
    var pushMode: String = "3",
    var pushDigit: Int = 0,
    var positions: List<Int> = defaultPositions(game),
    var relations: Set<String> = setOf("consecutive", "drop"),
    var spanPositions: List<Int> = listOf(0, 1),
    var dateVisible: Boolean = true,
    var drawingStyle: NativeDesktopTrendStyle = NativeDesktopTrendStyle()
) {
    /**
     * Always writes schema 6, the only version migrate produces and decode accepts; zoom is
     * written as a Float and decode narrows it back from getDouble.
     */
    fun json(): JSONObject = JSONObject()
        .put("game", game).put("view", view).put("form", form).put("periods", periods)
        .put("retired", retired).put("periodVisible", periodVisible).put("drawVisible", drawVisible)
        .put("omission", omission).put("layer", layer).put("lines", lines).put("partitions", partitions)
        .put("statistics", statistics).put("latestFirst", latestFirst).put("zoom", zoom)
        .put("theme", theme).put("pushMode", pushMode).put("pushDigit", pushDigit)
        .put("positions", JSONArray(positions)).put("relations", JSONArray(relations.toList()))
        .put("schema", 6)
        .put("spanPositions", JSONArray(spanPositions))
        .put("dateVisible", dateVisible)
        .put("drawingStyle", drawingStyle.json())

    /**
     * Builds a fresh object from json(), so the settings stay unchanged; in the "span" view the
     * "positions" key carries spanPositions instead.
     */
    fun modelInput(): JSONObject = json().put(
        "positions",
        JSONArray(if (view == "span") spanPositions else positions)
    )

    companion object {
        // The exclusive bound is 5 for "pl5" and 3 otherwise.
        fun defaultPositions(game: String) = (0 until if (game == "pl5") 5 else 3).toList()

        // Upgrades older saved settings step by step to schema 6.
        fun migrate(j: JSONObject): JSONObject {
            // JSON without a schema counts as schema 2 and gets the default span pair; j is
            // changed in place and the same object is returned.
            if (!j.has("schema")) j.put("schema", 2).put("spanPositions", JSONArray(listOf(0, 1)))
            if (j.getInt("schema") == 2) {
                j.put("schema", 3).put("dateVisible", true)
            }
            if (j.getInt("schema") == 3) {
                // Compares the serialized text, so only a pl5 list that is exactly [0,1,2] is
                // widened to all five positions.
                if (j.getString("game") == "pl5" && j.getJSONArray("positions").toString() == "[0,1,2]") {
                    j.put("positions", JSONArray(defaultPositions("pl5")))
                }
                j.put("schema", 4).put("drawingStyle", NativeDesktopTrendStyle().json())
            }
            if (j.getInt("schema") == 4) {
                val zoom = j.getDouble("zoom")
                // A zoom that is not finite or lies outside 0.8–1.8 throws instead of migrating; a
                // valid one is capped at 1.4, e.g. 1.6 becomes 1.4, so decode's 0.8–1.4 check
                // passes.
                require(zoom.isFinite() && zoom in 0.8..1.8) { "保存的走势图缩放无效" }
                j.put("zoom", minOf(zoom, 1.4)).put("schema", 5)
            }
            if (j.getInt("schema") == 5) {
                // Only the exact count 20 becomes 18; other counts are kept.
                if (j.getInt("periods") == 20) j.put("periods", 18)
                if (j.getJSONArray("relations").length() == 0) {
                    j.put("relations", JSONArray(listOf("consecutive", "drop")))
                }
                j.put("latestFirst", false).put("schema", 6)
            }
            // Schemas the steps never reach, such as 1 or 7, fail here.
            require(j.getInt("schema") == 6) { "保存的走势图设置版本无效" }
            return j
        }

        fun decode(j: JSONObject): NativeDesktopTrendSettings {
            // Arguments are positional, so their order must match the primary constructor; a
            // missing key or a value of the wrong type throws JSONException before any check below
            // runs.
            val settings = NativeDesktopTrendSettings(
                j.getString("game"), j.getString("view"), j.getString("form"),
                j.getInt("periods"), j.getInt("retired"), j.getBoolean("periodVisible"),
                j.getBoolean("drawVisible"), j.getBoolean("omission"), j.getBoolean("layer"),
                j.getBoolean("lines"), j.getBoolean("partitions"), j.getBoolean("statistics"),
                j.getBoolean("latestFirst"), j.getDouble("zoom").toFloat(), j.getInt("theme"),
                j.getString("pushMode"), j.getInt("pushDigit"),
                j.getJSONArray("positions").let { a -> List(a.length()) { a.getInt(it) } },
                j.getJSONArray("relations").let { a ->
                    List(a.length()) { a.getString(it) }.toSet()
                },
                j.getJSONArray("spanPositions").let { a -> List(a.length()) { a.getInt(it) } },
                j.getBoolean("dateVisible"),
                NativeDesktopTrendStyle.decode(j.getJSONObject("drawingStyle"))
            )
            require(j.getInt("schema") == 6) { "保存的走势图设置版本无效" }
            require(settings.game in NativeDesktopTrendData.games.map { it.first }) { "保存的彩种无效" }
            require(settings.periods in 1..300 && settings.retired >= 0 && settings.zoom in 0.8f..1.4f
                    && settings.theme in 0..7) { "保存的走势图设置无效" }
            val views = NativeDesktopTrendData.views.map { it.first }
            // Games that NativeDesktopTrendData.isDigit rejects may only use the "trend" view.
            require(settings.view in views &&
                (NativeDesktopTrendData.isDigit(settings.game) || settings.view == "trend")
                ) { "保存的图表类型无效" }
            require(settings.pushMode in setOf("3", "4", "5", "unique6", "unique7", "adaptive")
                    && settings.pushDigit in 0..9) { "保存的推动参数无效" }
            val maxPosition = if (settings.game == "pl5") 5 else 3
            // For example, [0,3] fails for a three-digit game but passes for pl5, and [1,1] fails
            // as a duplicate.
            require(settings.positions.isNotEmpty()
                && settings.positions.distinct().size == settings.positions.size
                && settings.positions.all { it in 0 until maxPosition }) { "保存的参与位置无效" }
            // An exact list match is required, so order counts: [1,0] is rejected.
            require(settings.spanPositions in listOf(listOf(0, 1), listOf(0, 2), listOf(1, 2))) {
                "保存的跨度位置无效"
            }
            return settings
        }
    }
}
