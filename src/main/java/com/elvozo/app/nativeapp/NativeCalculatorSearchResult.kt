/*
 * Turns a stored historical search, with the draw rows it ran on, into per-ticket comparison
 * entries holding a K-line report plus omission and multi-period series. Each ticket also gets a
 * base probability: digit games count orderings over 10^width, while set games add up
 * hypergeometric red and blue hit probabilities for the hit pairs the search engine accepts.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject
import kotlin.math.pow

/** 当前计算结果对应的一批历史同类号码搜索结果。 */
internal class NativeCalculatorSearchResult(
    val data: JSONObject,
    private val rows: List<NativeDrawRow>,
    private val mode: String,
    private val hitThreshold: Int,
) {
    fun comparisonEntries(
        window: Int,
        checkCancelled: () -> Unit,
    ): List<NativeQuickComparisonEntry> {
        val results = data.getJSONArray("results")
        val game = data.getString("gameKey")
        // Only fc3d, pl3 and pl5 use a positional width; other games, or a missing width, give 0
        // and the set-based path.
        val positionWidth = data.optInt("width").takeIf {
            game in setOf("fc3d", "pl3", "pl5")
        } ?: 0
        val candidateRows = if (positionWidth == 0) rows.filter { it.values.isNotEmpty() }
        else rows.filter { it.values.size >= positionWidth }
        // 开奖条数须与搜索时记录的一致，命中下标才能对应到同一批开奖。
        check(candidateRows.size == data.getInt("rowCount")) { "开奖条数已变化，请重新搜索" }
        val tickets = NativeCalculatorOutputData.historicalTickets(data)
        check(tickets.size == results.length()) { "搜索号码不完整，请重新搜索" }
        // checkCancelled runs before each ticket and returns Unit, so it can only stop the mapping
        // by throwing.
        return tickets.mapIndexed { index, ticket ->
            checkCancelled()
            val result = results.getJSONObject(index)
            val sourceText = result.getString("ticketText")
            val hits = result.getJSONArray("hitIndices")
            // Hit indices point into candidateRows, hence the row-count check above; they become a
            // set of periods for the report.
            val selectedPeriods = (0 until hits.length()).map { candidateRows[hits.getInt(it)].period }.toHashSet()
            val label = "第${index + 1}注 · $ticket"
            val kline = NativeKlineData.searchReport(
                rows = candidateRows,
                game = game,
                window = window,
                label = label,
                width = positionWidth,
                hitPeriods = selectedPeriods,
                probability = if (positionWidth > 0) digitProbability(sourceText, positionWidth)
                else setProbability(game, sourceText),
            )
            NativeQuickComparisonEntry(
                title = label,
                kline = kline,
                omission = NativeLinkedChartData.omissionSeries(kline),
                multi = NativeMultiPeriodData.series(kline),
            )
        }
    }

    private fun digitProbability(raw: String, width: Int): Double {
        val legalSpace = 10.0.pow(width)
        // Width 3 gives 1000 ordered numbers. A shared pool [0123] gives 0.4^3 = 0.064;
        // per-position pools [12][345][6] give 6/1000.
        return when (mode) {
            "numberCompound" -> (pools(raw).single().length / 10.0).pow(width)
            "positionCompound" -> pools(raw).fold(1.0) { probability, pool ->
                probability * pool.length
            } / legalSpace
            "group3", "group6", "group" -> {
                // For "112" the repeat factor is 2!·1! = 2, so there are 3!/2 = 3 distinct orders
                // and a probability of 3/1000.
                val favorableArrangements = raw.groupingBy { it }.eachCount()
                    .values.fold(1) { value, count -> value * (1..count).fold(1, Int::times) }
                val unorderedTickets = (1..width).fold(1, Int::times).toDouble() / favorableArrangements
                unorderedTickets / legalSpace
            }
            else -> 1.0 / legalSpace
        }
    }

    private fun pools(raw: String): List<String> = Regex("""\[([0-9]+)]""").findAll(raw).map { it.groupValues[1] }.toList()

    private fun setProbability(game: String, raw: String): Double {
        // Counts the numbers in each part split on " + ", red first; ssq and dlt read a second
        // part, and picks[1] throws without one.
        val picks = raw.split(" + ").map { Regex("[0-9]+").findAll(it).count() }
        val redProbability = when (game) {
            "kl8" -> overlapProbabilities(80, 20, picks.first())
            "ssq" -> overlapProbabilities(33, 6, picks.first())
            else -> overlapProbabilities(35, 5, picks.first())
        }
        val blueProbability = when (game) {
            "ssq" -> overlapProbabilities(16, 1, picks[1])
            "dlt" -> overlapProbabilities(12, 2, picks[1])
            else -> listOf(1.0)
        }

        // Red and blue hits are treated as independent and multiplied, and only the pairs that
        // matchesSetSearch accepts at hitThreshold are added; the sum is clamped to [0, 1].
        var probability = 0.0
        for (redHit in redProbability.indices) {
            var rowProbability = 0.0
            for (blueHit in blueProbability.indices) {
                rowProbability += if (NativeHistoricalSearchEngine.matchesSetSearch(game, redHit, blueHit, hitThreshold)) {
                    redProbability[redHit] * blueProbability[blueHit]
                } else {
                    0.0
                }
            }
            probability += rowProbability
        }
        return probability.coerceIn(0.0, 1.0)
    }

    /** 按超几何分布计算 0..max 命中数量的概率。 */
    private fun overlapProbabilities(poolSize: Int, trueCount: Int, selectedCount: Int): List<Double> {
        fun choose(total: Int, selected: Int): Double = NativeTicketSelection.combination(total, selected).toDouble()

        // For six ssq red picks the total is C(33,6) = 1107568, so six hits has probability
        // 1/1107568.
        val total = choose(poolSize, selectedCount)
        return (0..minOf(trueCount, selectedCount)).map { hits ->
            choose(trueCount, hits) * choose(poolSize - trueCount, selectedCount - hits) / total
        }
    }
}
