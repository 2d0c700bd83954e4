/*
 * Validates a personal lottery definition and its draws, then turns them into a dataset that the
 * K-line, trend and recommendation builders read. decode must run first. It checks the id, the
 * rule shape and every draw, and rewrites linked racing lotteries as a three-digit game. It then
 * sorts the draws by period and computes a SHA-256 hex digest. kline, trendInput and
 * recommendationInput read only the returned dataset, and the first two reject a dataset with no
 * rows.
 */
package com.elvozo.app.nativeapp

import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object NativeCustomFeatureData {
    val views = listOf("kline" to "K线图", "trend" to "走势图", "ai" to "AI推荐", "calculator" to "计算工具")

    fun decode(root: JSONObject, expectedId: Long): NativeCustomFeatureDataset {
        // Accepts either a response wrapped in "data" or the bare payload.
        val data = root.optJSONObject("data") ?: root
        val source = data.getJSONObject("lottery")
        // The id must be positive and equal to the requested one, or this throws
        // IllegalArgumentException.
        require(source.getLong("id") == expectedId && expectedId > 0) { "个人彩种编号与请求不一致" }
        val parsed = NativeCustomLotteryData.parseDetail(data)
        val linkedRacing = NativeRacingData.isLinked(parsed.lottery, 3)
        // A linked racing lottery is read as a three-digit game
        val lottery = if (linkedRacing) {
            parsed.lottery.copy(
                templateKey = "digit3",
                zones = parsed.lottery.zones.map { it.copy(min = 0, max = 9, drawCount = 3, allowRepeat = true) },
            )
        } else parsed.lottery
        // Copying through a string round-trip means the racing rewrite changes only rawLottery, so
        // source stays as received for the digest at the end; only the first zone is rewritten.
        val rawLottery = JSONObject(source.toString()).also {
            if (linkedRacing) {
                it.put("templateKey", "digit3")
                it.getJSONArray("zones").getJSONObject(0).put("min", 0).put("max", 9).put("drawCount", 3).put("allowRepeat", true)
            }
        }
        val game = games[lottery.templateKey] ?: throw IllegalArgumentException("当前个人彩种规则没有对应的原生图表模板")
        require(lottery.zones.isNotEmpty()) { "个人彩种缺少号码规则" }
        val rawDraws = data.getJSONArray("draws")
        // The parsed count must equal the raw array length, so any record the parser did not yield
        // fails the whole decode.
        require(parsed.draws.size == rawDraws.length()) { "个人开奖含无效记录" }
        require(parsed.draws.none { it.period.isBlank() } && parsed.draws.map { it.period }.distinct().size == parsed.draws.size) { "个人开奖期号无效或重复" }
        // "digit3" gives 3 and "digit5" gives 5; any template without the digit prefix gives null.
        val star = lottery.templateKey.takeIf { it.startsWith("digit") }?.removePrefix("digit")?.toInt()
        // A digit template needs one positional zone that draws exactly star values from 0..9,
        // with repeats allowed and order significant.
        require(star == null || (lottery.structure == "positional" && lottery.zones.singleOrNull()?.let { it.drawCount == star && it.min == 0 && it.max == 9 && it.allowRepeat && it.orderMatters } == true)) { "个人数字彩规则与模板不一致" }
        val zoneKeys = NativeOmissionData.zonesForGame(game).map { it.key }
        require(zoneKeys.size == lottery.zones.size) { "个人彩种分区与模板不一致" }
        // Racing ranks 1..10 become digits: the first three ranks, 10 mapped to 0
        val drawRecords = if (linkedRacing) parsed.draws.map { draw ->
            val ranks = draw.zones.single()
            // Ranks are checked against the original racing drawCount, must be distinct and in
            // 1..10; for example [10, 3, 7, …] becomes [0, 3, 7].
            require(ranks.size == parsed.lottery.zones.single().drawCount && ranks.distinct().size == ranks.size && ranks.all { it in 1..10 }) { "旧赛车开奖名次无效，请同步后重试" }
            draw.copy(zones = listOf(ranks.take(3).map { it % 10 }))
        } else parsed.draws
        val ordered = drawRecords.sortedWith { a, b -> comparePeriod(a.period, b.period) }
        val rows = ordered.map { record ->
            require(record.zones.size == lottery.zones.size && record.zones.indices.all { record.zones[it].size == lottery.zones[it].drawCount && record.zones[it].all { value -> value in lottery.zones[it].min..lottery.zones[it].max } }) { "个人开奖位数或号码范围不一致" }
            // Zones are matched to template keys by position; values are stored as strings and
            // flattened across zones.
            NativeDrawRow(record.period, record.date, record.zones.flatten().map(Int::toString), zoneKeys.mapIndexed { index, key -> key to record.zones[index].map(Int::toString) }.toMap())
        }
        val rawDrawsArray = JSONArray(ordered.map { record -> JSONObject().put("period", record.period).put("date", record.date).put("zones", JSONArray(record.zones.map(::JSONArray))) })
        val hashSource = source.optJSONObject("source")
        val savedSource = NativeCustomHashSource.saved(source)
        require(savedSource == null || savedSource.star == star) { "来源选位与已存开奖位数不一致" }
        // Because draws are sorted and periods are unique, the same draws in a different input
        // order give the same digest; it is rendered as 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest((source.toString() + rawDrawsArray.toString()).toByteArray())
        return NativeCustomFeatureDataset(lottery, rawLottery, rawDrawsArray, rows, game, star, hashSource, digest.joinToString("") { "%02x".format(it) })
    }

    fun kline(dataset: NativeCustomFeatureDataset, number: Int, threshold: Int, window: Int): NativeKlineReport {
        require(dataset.rows.isNotEmpty()) { "个人彩种尚无开奖记录，请先同步开奖链接" }
        val zone = NativeOmissionData.zonesForGame(dataset.game).first()
        val condition = dataset.star?.let { star ->
            require(number in 0..9 && threshold in 1..star) { "观察号码或命中次数无效" }
            NativeQuickIndicatorData.digitCondition(dataset.game, "DM", "DM", values = setOf(number), frequencies = (threshold..star).toSet(), requestedStar = star)
        } ?: NativeQuickIndicatorData.defaultCondition(dataset.game, zone.key, number, threshold)
        return NativeKlineData.report(dataset.rows, dataset.game, zone.key, window, number, threshold, condition = condition)
    }

    fun trendInput(dataset: NativeCustomFeatureDataset, settings: NativeDesktopTrendSettings): JSONObject {
        require(dataset.rows.isNotEmpty()) { "个人彩种尚无开奖记录，请先同步开奖链接" }
        require(settings.game == dataset.game) { "图表模板与个人彩种不一致" }
        // star becomes JSON null for games without a digit template; row strings are converted
        // back to ints for the model.
        return settings.modelInput().put("customLotteryProfile", JSONObject().put("id", dataset.lottery.id).put("name", dataset.lottery.name).put("star", dataset.star ?: JSONObject.NULL)).put("rows", JSONArray(dataset.rows.map { row ->
            JSONObject().put("period", row.period).put("date", row.date)
                .put("values", JSONArray(row.values.map(String::toInt)))
                .put("zones", JSONObject(row.zones.mapValues { (_, values) -> JSONArray(values.map(String::toInt)) }))
        }))
    }

    /**
     * Sends the sorted draws and the lottery JSON, including any racing rewrite, instead of the
     * formatted rows.
     */
    fun recommendationInput(dataset: NativeCustomFeatureDataset): JSONObject = JSONObject()
        .put("action", "custom-recommend").put("lottery", dataset.rawLottery).put("rows", dataset.rawDraws)

    private fun comparePeriod(a: String, b: String): Int {
        val na = a.toBigIntegerOrNull(); val nb = b.toBigIntegerOrNull()
        // Both periods numeric: "999" sorts before "1000". If either is not numeric, plain string
        // order puts "1000" first.
        return if (na != null && nb != null) na.compareTo(nb) else a.compareTo(b)
    }

    /**
     * Maps template keys to chart game ids; a template missing here makes decode throw.
     */
    private val games = mapOf("digit3" to "fc3d", "digit4" to "pl5", "digit5" to "pl5", "kl8" to "kl8", "ssq" to "ssq", "dlt" to "dlt")
}
