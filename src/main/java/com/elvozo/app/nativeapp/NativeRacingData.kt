/*
 * Turns computed digit groups into a racing selection, decides which custom lottery sources can
 * serve a given star level, checks imported racing data and schedules, and builds a chart entry
 * from historical draws. A caller normally runs convert first, then chart. Inside chart, canUse
 * and isProjected choose between two source shapes: linked racing sources, with ranks 1 to 10 and
 * no repeats, and projected sources, with digits 0 to 9 where 0 means rank 10. Each draw's leading
 * ranks are turned back into the same digit key that convert stored, so hits are found by plain
 * set membership.
 */
package com.elvozo.app.nativeapp

import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

internal object NativeRacingData {
    /**
     * Groups keep insertion order and contain only groups whose digits are all distinct; repeated
     * counts the groups dropped because a digit occurs twice.
     */
    data class Selection(val star: Int, val groups: Set<String>, val repeated: Int) {
        fun numberRows(): List<String> = groups.map(::formatGroup)

        /**
         * Each digit becomes two characters joined by single spaces, which is where the capacity
         * star * 3 - 1 comes from; digit 0 stands for rank 10, so "305" formats as "03 10 05".
         */
        private fun formatGroup(group: String) = buildString(star * 3 - 1) {
            group.forEachIndexed { position, digit ->
                if (position > 0) append(' ')
                if (digit == '0') append("10") else append('0').append(digit)
            }
        }
    }

    /**
     * Throws IllegalArgumentException for a star outside 3 to 5 or for a malformed group. Exact
     * duplicates merge into the set without being counted: for star 3, input ["123", "112", "123"]
     * gives groups {"123"} and repeated 1.
     */
    fun convert(groups: List<String>, star: Int): Selection {
        require(star in 3..5)
        val unique = linkedSetOf<String>()
        var repeated = 0
        groups.forEach { group ->
            require(group.length == star && group.all { it in '0'..'9' }) { "计算结果位数与当前星级不一致，请重新计算" }
            if (group.toSet().size == star) unique += group else repeated++
        }
        return Selection(star, unique, repeated)
    }

    fun isRacing(lottery: NativeCustomLotterySummary): Boolean {
        val zone = if (lottery.structure == "positional") lottery.zones.singleOrNull() else null
        return zone != null && zone.min == 1 && zone.max == 10 &&
            zone.drawCount in setOf(3, 4, 5, 10) && zone.orderMatters && !zone.allowRepeat
    }

    fun isProjected(lottery: NativeCustomLotterySummary): Boolean {
        val zone = lottery.zones.singleOrNull()
        return lottery.sourceRule == "qqtj-racing-positions" &&
            lottery.dataMode == "historical-research" && lottery.sourceUrl.isNotBlank() &&
            lottery.structure == "positional" && zone != null && zone.min == 0 && zone.max == 9 &&
            zone.drawCount in 3..5 && zone.allowRepeat && zone.orderMatters
    }

    /**
     * Projected sources must match the star exactly, while linked racing sources only need at
     * least star ranks per draw.
     */
    fun canUse(lottery: NativeCustomLotterySummary, star: Int) =
        if (isProjected(lottery)) lottery.zones.single().drawCount == star
        else isLinked(lottery, star)

    /**
     * Star 3 is the lowest level that convert accepts, so this admits any linked racing source
     * that has three or more ranks.
     */
    fun isResearchRacing(lottery: NativeCustomLotterySummary) =
        isProjected(lottery) || isLinked(lottery, 3)

    fun isLinked(lottery: NativeCustomLotterySummary, star: Int) =
        isRacing(lottery) && lottery.zones.single().drawCount >= star &&
            lottery.dataMode == "historical-research" && lottery.sourceUrl.isNotBlank()


    fun requireFullSource(data: JSONObject) {
        require(isFullSource(data)) { "赛车开奖每期须按名次提供 01 至 10 各一次，请核对开奖链接。" }
    }

    /**
     * Returns false for an empty row list or any rejected rows; otherwise every row must parse to
     * a single zone holding ten distinct ranks from 1 to 10.
     */
    fun isFullSource(data: JSONObject): Boolean {
        val zone = data.getJSONArray("zones").optJSONObject(0)
        val rows = data.getJSONArray("rows")
        if (data.optString("structure") != "positional" || data.getJSONArray("zones").length() != 1 ||
            zone == null || zone.optInt("min") != 1 || zone.optInt("max") != 10 ||
            zone.optInt("drawCount") != 10 || !zone.optBoolean("orderMatters") ||
            zone.optBoolean("allowRepeat") || rows.length() <= 0 || data.optInt("rejected") != 0
        ) return false
        return (0 until rows.length()).all { index ->
            NativeCustomLotteryData.parseDraw(rows.getJSONObject(index)).zones
                .singleOrNull().validRanks(10)
        }
    }

    /**
     * Accepts null so that it can take singleOrNull results directly; null, wrong length,
     * duplicates or values outside 1 to 10 all fail.
     */
    private fun List<Int>?.validRanks(width: Int) =
        this != null && size == width && toSet().size == width && all { it in 1..10 }

    /**
     * A usable detected schedule is copied through its string form, so the caller's object is not
     * changed by the puts. Otherwise a UTC interval schedule every 5 minutes is built, starting at
     * the current second. Both paths end up enabled and confirmed.
     */
    fun schedule(detected: JSONObject?): JSONObject {
        val usable = detected?.takeIf {
            when (it.optString("type")) {
                "interval" -> it.optString("firstDrawAt").isNotBlank()
                "daily" -> (it.optJSONArray("times")?.length() ?: 0) > 0 &&
                    (it.optJSONArray("weekdays")?.length() ?: 0) > 0
                else -> false
            }
        }
        return (usable?.let { JSONObject(it.toString()) } ?: JSONObject()
            .put("type", "interval").put("timeZone", "UTC").put("intervalMinutes", 5)
            .put("firstDrawAt", LocalDateTime.now(ZoneOffset.UTC).withNano(0).toString()))
            .put("enabled", true).put("confirmed", true)
    }

    fun chart(
        detail: NativeCustomLotteryDetail,
        selection: Selection,
        game: String,
    ): NativeQuickComparisonEntry {
        val lottery = detail.lottery
        val star = selection.star
        require(canUse(lottery, star)) { "所选开奖数据来源与当前星级不匹配" }
        require(selection.groups.isNotEmpty()) { "没有可用于出图的号码组" }
        val projected = isProjected(lottery)
        // Linked sources keep at most the latest 20,000 qualifying draws.
        val sourcePeriods = if (projected) lottery.sourceHistoryPeriods else 20_000
        val draws = detail.draws.filter {
            it.sourceKind in setOf("historical-import", "source-auto")
        }.takeLast(sourcePeriods)
        require(draws.isNotEmpty()) { "所选数据来源暂无历史开奖" }
        // A period appearing twice would make the winning-period set ambiguous, so the whole chart
        // is rejected.
        require(draws.map(NativeCustomDraw::period).toSet().size == draws.size) { "开奖期号重复，请重新同步" }
        val drawCount = lottery.zones.single().drawCount
        val winningPeriods = hashSetOf<String>()
        val rows = draws.map { draw ->
            // Projected sources use digits 0..9, where 0 stands for rank 10.
            val place = draw.zones.singleOrNull()?.map { if (projected && it == 0) 10 else it }
            // For projected sources, the raw digits must also be 0 to 9, and after remapping they
            // must still be distinct ranks.
            require(draw.period.isNotBlank() && place.validRanks(drawCount) &&
                (!projected || draw.zones.single().all { it in 0..9 })) {
                "第${draw.period}期的开奖号码格式有误"
            }
            // The key takes each rank modulo 10 to match the digit form that convert stored; ranks
            // [10, 3, 7] give "037".
            val active = place!!.take(star)
            val key = active.joinToString("") { (it % 10).toString() }
            if (key in selection.groups) winningPeriods += draw.period
            NativeDrawRow(
                draw.period,
                draw.date,
                active.map { it.toString().padStart(2, '0') },
            )
        }
        // This is the number of ordered picks of star distinct ranks out of 10; star 3 gives 10 *
        // 9 * 8 = 720, so 36 groups give a ratio of 0.05.
        var orderedCount = 1
        repeat(star) { orderedCount *= 10 - it }
        val starLabel = if (projected) "${star}星选位" else "前${star}名"
        val title =
            "${lottery.name} · $starLabel · ${selection.groups.size}组计算号码"
        val model = NativeKlineData.searchReport(
            rows, game, 160, title, star, winningPeriods,
            (selection.groups.size.toDouble() / orderedCount),
            1.0,
        )
        // The omission series and the multi-period series are both derived from the same report
        // model.
        return NativeQuickComparisonEntry(
            title, model,
            NativeLinkedChartData.omissionSeries(model),
            NativeMultiPeriodData.series(model),
        )
    }
}
