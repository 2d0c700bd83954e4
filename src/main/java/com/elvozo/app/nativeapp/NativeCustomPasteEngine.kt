/*
 * The paste-research engine of a personal lottery (NativeCustomLotteryActivity.pasteEngine, run by
 * computePasteNumbers): it replays the lottery's draws, oldest first, against the pasted bets and
 * answers the research payload the paste view and NativeCustomLotteryResearchData read, computed in
 * Kotlin like the other chart engines. Each pasted line is one bet of the first zone. On a zone
 * whose order matters ("ordered") a direct bet hits a draw that opens with the same numbers in the
 * same places, a group bet one that opens with them in any order; on a zone without order every
 * number of the bet must be drawn. On a racing lottery (ranks 01-10) digits written together stand
 * for ranks, 0 for rank 10, and the bets are shown converted. The K-line climbs one on a hit and
 * falls one on a miss.
 */
package com.elvozo.app.nativeapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class NativeCustomPasteEngine(context: Context) : NativeBackgroundEngine<JSONObject>(context) {
    override fun compute(input: JSONObject): JSONObject {
        require(input.optString("action") == "paste-research") { "未知的研究请求" }
        // Parsed as a detail, so the draws come in period order.
        val detail = NativeCustomLotteryData.parseDetail(JSONObject().put("lottery", input.getJSONObject("lottery")).put("draws", input.getJSONArray("rows")))
        val zone = detail.lottery.zones.firstOrNull() ?: error("彩种没有号码区")
        val options = input.getJSONObject("options")
        val direct = options.optString("mode") == "direct"
        val ordered = options.optBoolean("ordered")
        val racing = NativeRacingData.isRacing(detail.lottery)
        val bets = bets(options.optString("text"), zone, racing)
        require(detail.draws.isNotEmpty()) { "该彩种还没有开奖数据" }
        val timeline = JSONArray()
        val hits = ArrayList<Boolean>()
        var omission = 0
        var close = 0.0
        detail.draws.forEach { draw ->
            val drawn = draw.zones.firstOrNull().orEmpty()
            val hit = bets.any { bet ->
                if (ordered) drawn.take(bet.size).let { lead -> if (direct) lead == bet else lead.sorted() == bet.sorted() }
                else drawn.containsAll(bet)
            }
            hits += hit
            omission = if (hit) 0 else omission + 1
            val open = close
            close += if (hit) 1.0 else -1.0
            timeline.put(JSONObject().put("period", draw.period).put("date", draw.date)
                .put("zones", JSONArray(draw.zones.map { JSONArray(it) })).put("hit", hit).put("omission", omission)
                .put("rollingRate", rate(hits.takeLast(RECENT))).put("open", open).put("close", close)
                .put("high", maxOf(open, close)).put("low", minOf(open, close)))
        }
        val hitCount = hits.count { it }
        val way = when { !ordered -> "包含"; direct -> "直选"; else -> "组选" }
        val summary = JSONObject().put("sampleSize", hits.size).put("hitCount", hitCount).put("missCount", hits.size - hitCount)
            .put("hitRate", rate(hits)).put("currentOmission", omission).put("maximumOmission", longestRun(hits, false))
            .put("maximumConsecutive", longestRun(hits, true)).put("recentHitRate", rate(hits.takeLast(RECENT)))
        return JSONObject()
            .put("conditionText", "粘贴号码 · ${zone.name}$way · ${bets.size}注")
            .put("racing", racing)
            .put("convertedText", if (racing) bets.joinToString("\n") { bet -> bet.joinToString(" ") { it.toString().padStart(2, '0') } } else "")
            .put("summary", summary)
            .put("timeline", timeline)
            .put("notice", "按${detail.lottery.name}已有${hits.size}期开奖回放统计，仅供研究参考")
    }

    private fun bets(text: String, zone: NativeCustomZone, racing: Boolean): List<List<Int>> =
        text.lines().map(String::trim).filter(String::isNotEmpty).mapIndexed { index, line ->
            val bet = line.split(Regex("[\\s,，;；、|｜/+]+")).filter(String::isNotBlank).flatMap { token ->
                require(token.all(Char::isDigit)) { "第${index + 1}行含非数字“${token.take(12)}”" }
                when {
                    zone.max <= 9 -> token.map { it - '0' }
                    racing && token.length != 2 -> token.map { if (it == '0') 10 else it - '0' }
                    else -> listOf(token.toInt())
                }
            }
            require(bet.isNotEmpty() && bet.size <= zone.drawCount && bet.all { it in zone.min..zone.max }) {
                "第${index + 1}行号码须为${zone.name}${zone.min}-${zone.max}，最多${zone.drawCount}个"
            }
            bet
        }.distinct().also { require(it.isNotEmpty()) { "请粘贴号码，每行一注" } }

    private fun rate(hits: List<Boolean>): Double = if (hits.isEmpty()) 0.0 else hits.count { it }.toDouble() / hits.size

    private fun longestRun(hits: List<Boolean>, value: Boolean): Int {
        var longest = 0
        var run = 0
        hits.forEach { run = if (it == value) run + 1 else 0; longest = maxOf(longest, run) }
        return longest
    }

    private companion object {
        const val RECENT = 10
    }
}
