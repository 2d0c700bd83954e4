/*
 * Computes the personal-lottery recommendation ("custom-recommend") from the lottery's own rules
 * and draws: for each zone, the values that came most often in the last SAMPLE draws (ties to the
 * one seen most recently, then the smaller value), one per position for a positional zone and
 * drawCount values otherwise. It then replays the rule on each of the last TESTED draws using only
 * the draws before it, and counts the draws where every zone drew at least one recommended value.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class NativeLotteryModelEngine(context: Context) : NativeBackgroundEngine<JSONObject>(context) {
    override fun compute(input: JSONObject): JSONObject = model(input)

    private class Zone(val name: String, val min: Int, val max: Int, val count: Int, val positional: Boolean)

    companion object {
        private const val SAMPLE = 30
        private const val MINIMUM = 10
        private const val TESTED = 10

        internal fun model(input: JSONObject): JSONObject {
            require(input.getString("action") == "custom-recommend") { "未知推荐请求" }
            val lottery = input.getJSONObject("lottery")
            val positional = lottery.optString("structure") == "positional"
            val zones = lottery.getJSONArray("zones").let { array ->
                List(array.length()) { index ->
                    val zone = array.getJSONObject(index)
                    // The same defaults as NativeCustomLotteryData's zone parser.
                    Zone(zone.optString("name", "号码区").trim().ifBlank { "号码区" }, zone.optInt("min", 0), zone.optInt("max", 9),
                        zone.optInt("drawCount", 1).coerceAtLeast(1), positional && zone.optBoolean("orderMatters", true))
                }
            }
            val draws = input.getJSONArray("rows").let { array ->
                List(array.length()) { index ->
                    val draw = array.getJSONObject(index)
                    draw.getString("period") to draw.getJSONArray("zones").let { z -> List(z.length()) { zi -> z.getJSONArray(zi).let { v -> List(v.length(), v::getInt) } } }
                }
            }
            if (draws.size < MINIMUM) {
                return JSONObject().put("ready", false).put("message", "个人开奖不足${MINIMUM}期（当前${draws.size}期），暂不能生成推荐")
            }
            val history = draws.map { it.second }
            val tested = minOf(TESTED, history.size - MINIMUM)
            val hits = (history.size - tested until history.size).count { index ->
                val picks = recommend(zones, history.subList(0, index))
                zones.indices.all { zi -> picks[zi].withIndex().any { (slot, value) -> matches(zones[zi], history[index][zi], slot, value) } }
            }
            val picks = recommend(zones, history)
            return JSONObject().put("ready", true)
                .put("sourcePeriod", draws.last().first)
                .put("sampleSize", minOf(SAMPLE, history.size))
                .put("zones", JSONArray(zones.mapIndexed { zi, zone -> JSONObject().put("name", zone.name).put("values", JSONArray(picks[zi])) }))
                .put("tested", tested).put("hits", hits)
                .put("methodology", "按近${SAMPLE}期出现次数取各区高频号码（${if (positional) "逐位" else "按区"}统计），同次数取最近出现者；近${tested}期逐期只用之前的开奖检验，每区至少命中一个即为相符。")
        }

        private fun matches(zone: Zone, drawn: List<Int>, slot: Int, value: Int) =
            if (zone.positional) drawn.getOrNull(slot) == value else value in drawn

        private fun recommend(zones: List<Zone>, history: List<List<List<Int>>>): List<List<Int>> {
            val recent = history.takeLast(SAMPLE)
            return zones.mapIndexed { zi, zone ->
                fun best(values: List<List<Int>>, take: Int): List<Int> {
                    val candidates = zone.min..zone.max
                    val lastSeen = candidates.associateWith { value -> values.indexOfLast { value in it } }
                    return candidates.sortedWith(
                        compareByDescending<Int> { value -> values.count { value in it } }
                            .thenByDescending { lastSeen.getValue(it) }.thenBy { it },
                    ).take(take)
                }
                if (zone.positional) (0 until zone.count).map { slot -> best(recent.map { listOfNotNull(it[zi].getOrNull(slot)) }, 1).first() }
                else best(recent.map { it[zi] }, zone.count).sorted()
            }
        }
    }
}
