/*
 * Computes the AI recommendation model ("personal-model") for a personal lottery from the rows the
 * caller sends, in the shape the public model endpoint answers: one analysis per algorithm with
 * its current picks and a backtest over the last backtestCount draws that uses only the draws
 * before each one. The mode kind decides what is picked: "position" the top valueCount digits of
 * each position, "sum" the top valueCount sums, "zone" the top values of each zone. The hot
 * algorithm counts the long window, the recent one the recent window; ties go to the smaller value.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class NativeAiPersonalModelEngine(context: Context) : NativeBackgroundEngine<JSONObject>(context) {
    override fun compute(input: JSONObject): JSONObject {
        require(input.getString("action") == "personal-model") { "未知推荐请求" }
        return model(input.getJSONObject("options"))
    }

    companion object {
        private val ALGORITHMS = listOf(
            Triple("hot", "长期热号", "按长期窗口内出现次数取号"),
            Triple("recent", "近期热号", "按近期窗口内出现次数取号"),
        )

        internal fun model(options: JSONObject): JSONObject {
            val rows = options.getJSONArray("rows").let { array -> List(array.length()) { array.getJSONObject(it) } }
            require(rows.size >= 2) { "开奖数据不足，暂不能生成推荐" }
            val kind = options.optString("modeId", "position")
            val width = options.optInt("positionCountOverride", 0).takeIf { it > 0 }
                ?: rows.last().getJSONArray("values").length()
            val draws = rows.map { row -> pick(kind, row, width) }
            val count = options.optInt("valueCount", 5).coerceAtLeast(1)
            val windows = mapOf("hot" to options.optInt("longWindow", 30), "recent" to options.optInt("recentWindow", 10))
            val tested = minOf(options.optInt("backtestCount", 10), draws.size - 1)
            val last = rows.last()
            val algorithms = ALGORITHMS.map { (id, name, description) ->
                val window = windows.getValue(id).coerceAtLeast(1)
                val history = JSONArray()
                var hits = 0
                var streak = 0
                var best = 0
                for (index in draws.size - tested until draws.size) {
                    val picks = recommend(draws.subList(0, index).takeLast(window), count)
                    val hit = picks.indices.all { part -> draws[index][part].any { it in picks[part] } }
                    if (hit) { hits++; streak++; best = maxOf(best, streak) } else streak = 0
                    history.put(JSONObject().put("period", rows[index].optString("period")).put("date", rows[index].optString("date"))
                        .put("drawValues", rows[index].getJSONArray("values")).put("draw", text(draws[index]))
                        .put("recommendationText", text(picks)).put("hit", hit).put("streakCount", if (hit) streak else 0))
                }
                val picks = recommend(draws.takeLast(window), count)
                JSONObject().put("algorithmId", id).put("algorithmName", name).put("algorithmDescription", description)
                    .put("gameKey", options.optString("gameKey")).put("gameName", options.optString("gameName"))
                    .put("mode", JSONObject().put("id", kind))
                    .put("summary", JSONObject().put("tested", tested).put("hits", hits).put("maxHitStreak", best))
                    .put("current", JSONObject().put("sourcePeriod", last.optString("period"))
                        .put("targetPeriod", last.optString("period").toLongOrNull()?.plus(1)?.toString().orEmpty())
                        .put("recommendationText", text(picks))
                        .put("recommendation", JSONObject().put("values", JSONArray(picks.flatten()))))
                    .put("history", history)
            }
            return JSONObject().put("gameKey", options.optString("gameKey")).put("gameName", options.optString("gameName"))
                .put("mode", JSONObject().put("id", kind)).put("sourcePeriod", last.optString("period"))
                .put("algorithms", JSONArray(algorithms))
        }

        /** The parts a draw is judged on: one list per position, the sum, or one list per zone. */
        private fun pick(kind: String, row: JSONObject, width: Int): List<List<Int>> {
            val values = row.getJSONArray("values").let { array -> List(minOf(width, array.length())) { array.getInt(it) } }
            return when (kind) {
                "sum" -> listOf(listOf(values.sum()))
                "zone" -> row.optJSONObject("zones")?.takeIf { it.length() > 0 }?.let { zones ->
                    zones.keys().asSequence().map { key -> zones.getJSONArray(key).let { z -> List(z.length(), z::getInt) } }.toList()
                } ?: listOf(values)
                else -> values.map { listOf(it) }
            }
        }

        private fun recommend(window: List<List<List<Int>>>, count: Int): List<List<Int>> =
            List(window.first().size) { part ->
                window.flatMap { it[part] }.groupingBy { it }.eachCount().entries
                    .sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })
                    .take(count).map { it.key }.sorted()
            }

        private fun text(parts: List<List<Int>>): String = parts.joinToString(" | ") { it.joinToString(" ") }
    }
}
