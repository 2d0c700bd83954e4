/*
 * Holds the fixed game, view and push-mode option lists, checks feature keys, formats dates, and
 * turns server JSON into checked draw-history and trend-chart models. decodeHistory reads draws
 * through NativeLotteryData.history and rejects the response unless the counts, periods and
 * per-game value counts agree. decode builds columns, rows and statistics with the private
 * JSONArray helpers, then checks the table's shape and uniqueness. Only the push view reads a
 * future block, whose counts, triggers and label are checked against each other and against the
 * statistics. Every failed check throws instead of returning partial data.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object NativeDesktopTrendData {
    val games = listOf(
        "fc3d" to "福彩3D", "pl3" to "排列3", "pl5" to "排列5",
        "kl8" to "快乐8", "ssq" to "双色球", "dlt" to "大乐透"
    )
    val views = listOf(
        "trend" to "综合走势", "span" to "跨度次数",
        "push" to "胆推动", "difference" to "定位差"
    )
    val chartViews = views + listOf(
        "relation" to "概率关系图",
        "atlas" to "彩枢图谱", "partition" to "区分图"
    )
    val pushModes = listOf(
        "3" to "3期", "4" to "4期", "5" to "5期",
        "unique6" to "6不同", "unique7" to "7不同", "adaptive" to "5/8不同"
    )

    /**
     * Keeps "partition" only for kl8, and keeps trend, relation and atlas for every game. Span,
     * push and difference are kept only when isDigit is true, so "ssq" gets just trend, relation
     * and atlas.
     */
    fun chartViewsFor(game: String): List<Pair<String, String>> = chartViews.filter { (value) ->
        when (value) {
            "partition" -> game == "kl8"
            "trend", "relation", "atlas" -> true
            else -> isDigit(game)
        }
    }

    /**
     * first has no default, so a mode missing from pushModes throws NoSuchElementException.
     */
    fun pushModeLabel(mode: String) = pushModes.first { it.first == mode }.second

    fun isDigit(game: String) = game in setOf("fc3d", "pl3", "pl5")

    /**
     * The whole string must match, so "chart-kl8" and "chart-pl3-span" pass, while "chart-kl8-foo"
     * fails; a bare "chart" is accepted separately.
     */
    fun supports(feature: String): Boolean = feature == "chart" || Regex(
        "chart-(fc3d|pl3|pl5|kl8|ssq|dlt)(-(position|span|dan|omission|stat|red|blue))?"
    ).matches(feature)

    /**
     * The year must be four digits but is dropped, and month and day are padded to two digits, so
     * month 3 and day 7 give "03-07". Any other shape, including a trailing time, gives "--".
     */
    fun shortDate(date: String) = Regex("^\\d{4}[-/.](\\d{1,2})[-/.](\\d{1,2})$").find(date)?.groupValues?.let {
        "${it[1].padStart(2, '0')}-${it[2].padStart(2, '0')}"
    } ?: "--"

    fun decodeHistory(response: NativeHttpResponse, game: String): List<NativeDrawRow> {
        val root = response.json as? JSONObject ?: error("开奖响应不是对象")
        // Rows may sit under a "data" object or directly at the top level.
        val payload = root.optJSONObject("data") ?: root
        val rows = payload.getJSONArray("rows")
        val draws = NativeLotteryData.history(response, Int.MAX_VALUE)
        // A count that differs from the raw rows array is treated as invalid rows rather than
        // silently shortened history.
        require(draws.size == rows.length()) { "开奖历史含无效行" }
        require(draws.map(NativeDrawRow::period).distinct().size == draws.size) { "开奖历史期号重复" }
        // An unknown game falls back to 3 values, and ssq and dlt both expect 7.
        val size = when (game) {
            "fc3d", "pl3" -> 3
            "pl5" -> 5
            "kl8" -> 20
            "ssq" -> 7
            "dlt" -> 7
            else -> 3
        }
        require(draws.all { it.values.size == size && it.values.all { v -> v.toIntOrNull() != null } }) { "开奖号码不完整" }
        return draws
    }

    @Throws(JSONException::class)
    fun decode(root: JSONObject): NativeDesktopTrendReport {
        // Absent number or position becomes null, missing stats gives maxMiss 0, and a lineMode
        // other than the two accepted values throws.
        val columns = root.getJSONArray("columns").objects().map {
            NativeDesktopTrendColumn(
                key = it.getString("key"), label = it.getString("label"), group = it.getString("group"),
                number = it.nullableInt("number"), position = it.nullableInt("position"),
                zone = it.optString("zone"), line = it.optBoolean("line"),
                band = it.optInt("band"),
                maxMiss = it.optJSONObject("stats")?.optInt("maxMiss") ?: 0,
                lineMode = it.optString("lineMode", "ordinal")
            ).also { c -> require(c.lineMode in setOf("ordinal", "same-column")) { "走势图连线模式无效" } }
        }
        val rows = root.getJSONArray("rows").objects().map {
            // A missing zones object yields an empty map.
            val zonesJson = it.optJSONObject("zones") ?: JSONObject()
            NativeDesktopTrendRow(
                period = it.getString("period"), date = it.getString("date"),
                draw = it.getJSONArray("draw").ints(),
                zones = zonesJson.keys().asSequence().associateWith { key -> zonesJson.getJSONArray(key).ints() },
                cells = it.getJSONArray("cells").cells()
            )
        }
        val statistics = root.getJSONArray("statistics").objects().map {
            NativeDesktopTrendStatistic(it.getString("label"), it.getJSONArray("cells").cells())
        }
        require(columns.isNotEmpty() && rows.isNotEmpty()) { "走势图数据为空" }
        require(columns.map(NativeDesktopTrendColumn::key).distinct().size == columns.size) { "走势图列标识重复" }
        require(rows.map(NativeDesktopTrendRow::period).distinct().size == rows.size) { "走势图期号重复" }
        // Each row and statistic must hold exactly one cell per column, so a cell's index maps to
        // its column.
        require(rows.all { it.cells.size == columns.size } && statistics.all { it.cells.size == columns.size }) { "走势图行列数量不一致" }
        // Future is read only for the push view, where its absence throws; other views ignore it.
        val future = if (root.getString("view") != "push") null else root.getJSONObject("future").let {
            NativeDesktopTrendFuture(
                modeLabel = it.getString("modeLabel"), targetDigit = it.getInt("targetDigit"),
                windowSize = it.getInt("windowSize"), counts = it.getJSONArray("counts").ints(),
                triggers = it.getJSONArray("triggers").ints(), disappearing = it.getJSONArray("disappearing").ints()
            ).also { value ->
                require(value.targetDigit in 0..9 && value.windowSize >= 0 && value.counts.size == 10 && value.counts.all { count -> count >= 0 }) { "推动未来窗口无效" }
                // The label, not the key, of a push mode is expected here.
                require(value.modeLabel in pushModes.map { (_, label) -> label }) { "推动未来参数无效" }
                require(listOf(value.triggers, value.disappearing).all { it.distinct().size == it.size && it.all { digit -> digit in 0..9 } }) { "推动未来参数无效" }
                // Triggers must be exactly the digits with positive counts, in ascending order:
                // counts positive only at 1 and 9 require triggers [1, 9].
                require(value.triggers == value.counts.indices.filter { digit -> value.counts[digit] > 0 }) { "推动未来统计不一致" }
                // The push view must carry a single statistic row with this exact label.
                require(statistics.size == 1 && statistics[0].label == "计算未来") { "推动未来行缺失" }
            }
        }
        return NativeDesktopTrendReport(
            game = root.getString("game"), view = root.getString("view"),
            form = root.getString("form"), columns = columns, rows = rows, statistics = statistics,
            forms = root.getJSONObject("options").getJSONArray("forms").objects()
                .map { it.getString("key") to it.getString("name") },
            sourceCount = root.getInt("sourceCount"), future = future
        )
    }

    private fun org.json.JSONArray.objects() = List(length()) { getJSONObject(it) }

    private fun org.json.JSONArray.ints() = List(length(), ::getInt)

    /**
     * focused defaults to true, while repeat and disappearing default to 0 and false.
     */
    private fun org.json.JSONArray.cells() = objects().map {
        NativeDesktopTrendCell(
            hit = it.getBoolean("hit"), text = it.getString("text"),
            omission = it.nullableInt("omission"), available = it.getBoolean("available"),
            repeat = it.optInt("repeat"), focused = it.optBoolean("focused", true),
            disappearing = it.optBoolean("disappearing")
        )
    }

    /**
     * Returns null for a missing or JSON-null key, where optInt would give 0.
     */
    private fun JSONObject.nullableInt(key: String) = if (has(key) && !isNull(key)) getInt(key) else null
}
