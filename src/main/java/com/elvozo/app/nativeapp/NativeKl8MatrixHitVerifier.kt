/*
 * Scores lottery tickets and number pools against a 20-number draw from 1 to 80, using a read-only
 * prize table keyed by play count and then hit count. Every input passes through
 * normalizedNumbers, so strings and integer lists are treated alike. verifyTickets checks explicit
 * tickets. evaluatePool and prizeOutcomes count, combinatorially, how many of the
 * playCount-subsets of a pool hit each prize level. backtest replays evaluatePool over past draw
 * rows, and coldNumbers ranks rarely drawn numbers. format turns a verifyTickets result into text,
 * and no mutable state is kept between calls.
 */
package com.elvozo.app.nativeapp

import java.text.NumberFormat
import java.util.Locale

internal object NativeKl8MatrixHitVerifier {
    /**
     * A null amount marks a floating prize. maximum is read only for those entries; for fixed
     * prizes it defaults to 0.
     */
    private data class Prize(val amount: Double? = null, val maximum: Int = 0)

    // Play count -> hit count -> prize; a null amount marks a floating prize capped at maximum.
    private val prizes: Map<Int, Map<Int, Prize>> = mapOf(
        1 to mapOf(1 to Prize(4.5)),
        2 to mapOf(2 to Prize(19.0)),
        3 to mapOf(3 to Prize(52.0), 2 to Prize(3.0)),
        4 to mapOf(4 to Prize(93.0), 3 to Prize(5.0), 2 to Prize(3.0)),
        5 to mapOf(5 to Prize(1_000.0), 4 to Prize(20.0), 3 to Prize(3.0)),
        6 to mapOf(6 to Prize(2_880.0), 5 to Prize(30.0), 4 to Prize(10.0), 3 to Prize(3.0)),
        7 to mapOf(7 to Prize(8_500.0), 6 to Prize(300.0), 5 to Prize(30.0), 4 to Prize(4.0), 0 to Prize(2.0)),
        8 to mapOf(8 to Prize(50_000.0), 7 to Prize(800.0), 6 to Prize(80.0), 5 to Prize(10.0), 4 to Prize(3.0), 0 to Prize(2.0)),
        9 to mapOf(9 to Prize(maximum = 250_000), 8 to Prize(2_000.0), 7 to Prize(225.0), 6 to Prize(22.0), 5 to Prize(5.0), 4 to Prize(3.0), 0 to Prize(2.0)),
        10 to mapOf(10 to Prize(maximum = 5_000_000), 9 to Prize(8_000.0), 8 to Prize(720.0), 7 to Prize(80.0), 6 to Prize(5.0), 5 to Prize(3.0), 0 to Prize(2.0))
    )

    /**
     * Returns an empty list unless exactly 20 distinct numbers in 1..80 remain. For example, 20
     * valid numbers followed by "81" are accepted, because 81 is dropped before the size check.
     */
    fun parseDrawNumbers(value: String): List<Int> = normalizedNumbers(value).takeIf { it.size == 20 }.orEmpty()

    fun verifyTickets(
        tickets: List<List<Int>>,
        drawValue: String,
        requestedPlayCount: Int
    ): NativeKl8HitResult {
        // Duplicates collapse during normalization, so a repeated number counts once toward the
        // required 20. The error reports how many numbers survived.
        val draw = normalizedNumbers(drawValue)
        if (draw.size != 20) {
            return NativeKl8HitResult(
                valid = false,
                error = "快乐8开奖号码必须是20个不重复的01至80号码，当前识别${draw.size}个",
                drawNumbers = draw
            )
        }

        // Tickets that normalize to nothing are dropped silently, so detail indexes count only the
        // remaining tickets.
        val ticketList = tickets
            .map(::normalizedNumbers)
            .filter { it.isNotEmpty() }
        if (ticketList.isEmpty()) {
            return NativeKl8HitResult(
                valid = false,
                error = "请先计算旋转矩阵，再验证命中",
                drawNumbers = draw
            )
        }

        // A non-positive request falls back to the first ticket's size. For example, requested 0
        // with 6-number tickets gives playCount 6, while requested 5 with 6-number tickets fails
        // the length check below.
        val playCount = requestedPlayCount.takeIf { it > 0 } ?: ticketList.first().size
        if (ticketList.any { it.size != playCount }) {
            return NativeKl8HitResult(
                valid = false,
                error = "矩阵票注长度不一致，无法核验",
                drawNumbers = draw
            )
        }

        val drawSet = draw.toSet()
        // Null for play counts outside 1..10. In that case no ticket wins, hits are still counted,
        // and unsupportedPlay is set.
        val prizeTable = prizes[playCount]
        var winningTickets = 0
        var fixedPrize = 0.0
        var floatingTickets = 0
        val histogram = mutableMapOf<Int, Int>()
        val details = ticketList.mapIndexed { index, ticket ->
            val matched = ticket.filter(drawSet::contains)
            val hits = matched.size
            // Counts tickets per hit count, which feeds hitSummary.
            histogram[hits] = (histogram[hits] ?: 0) + 1
            val prize = prizeTable?.get(hits)
            val winning = prize != null
            // A ticket is floating only when its level exists with a null amount. Its amount stays
            // 0.0, so fixedPrize excludes floating prizes.
            val floating = prize?.amount == null && prize != null
            val amount = prize?.amount ?: 0.0
            if (winning) {
                winningTickets += 1
                fixedPrize += amount
                if (floating) floatingTickets += 1
            }
            NativeKl8HitDetail(
                index = index + 1,
                ticket = ticket,
                matched = matched,
                hits = hits,
                winning = winning,
                floating = floating,
                amount = amount,
                level = if (winning) "选${playCount}中$hits" else "未达到派奖条件",
                maximum = if (floating) prize?.maximum ?: 0 else 0
            )
        }
        // Only plays 9 and 10 have a null-amount entry, giving 250,000 and 5,000,000. Every other
        // play gives 0. The value is reported even when no ticket won it.
        val floatingMaximum = prizeTable?.values?.firstOrNull { it.amount == null }?.maximum ?: 0
        // hitSummary lists hit counts from highest to lowest.
        return NativeKl8HitResult(
            valid = true,
            playCount = playCount,
            drawNumbers = draw,
            totalTickets = details.size,
            winningTickets = winningTickets,
            fixedPrize = fixedPrize,
            floatingTickets = floatingTickets,
            floatingMaximum = floatingMaximum,
            unsupportedPlay = prizeTable == null,
            hitSummary = histogram.entries.sortedByDescending { it.key }.map { it.key to it.value },
            details = details
        )
    }

    fun evaluatePool(
        selectedNumbers: Iterable<Int>,
        playCount: Int,
        drawNumbers: Iterable<Int>
    ): NativeKl8PoolPrize {
        // Unlike verifyTickets, an unsupported play count throws an IllegalArgumentException here
        // instead of returning a flagged result.
        require(playCount in 1..10) { "快乐8官方奖金只支持选1至选10" }
        val selected = normalizedNumbers(selectedNumbers)
        val drawSet = normalizedNumbers(drawNumbers).toSet()
        val selectedHits = selected.count(drawSet::contains)
        val selectedMisses = selected.size - selectedHits
        // A pool smaller than playCount gives 0 bets and 0 investment.
        val totalCombinations = combination(selected.size, playCount)
        var winningBets = 0L
        var fixedPrize = 0.0
        var floatingBets = 0L
        // Bets with exactly `hits` matches number C(poolHits, hits) × C(poolMisses, playCount −
        // hits). Example: an 8-number pool with 4 hits and play 5 gives 4 bets at 4 hits (20 each)
        // and 24 bets at 3 hits (3 each). The levels together cover C(8,5) = 56 bets, so
        // fixedPrize is 152 and investment is 112.
        for (hits in 0..playCount) {
            val matchingCombinations = combination(selectedHits, hits) *
                combination(selectedMisses, playCount - hits)
            // Hit counts with no prize level are skipped. For plays 7 to 10, a 0-hit entry means
            // zero hits also pays.
            val prize = prizes[playCount]?.get(hits) ?: continue
            winningBets += matchingCombinations
            val amount = prize.amount
            if (amount == null) {
                floatingBets += matchingCombinations
            } else {
                fixedPrize += amount.toDouble() * matchingCombinations
            }
        }
        // Investment is priced at 2.0 per bet.
        return NativeKl8PoolPrize(
            hits = selectedHits,
            betCount = totalCombinations,
            winningBets = winningBets,
            fixedPrize = fixedPrize,
            floatingBets = floatingBets,
            investment = totalCombinations * 2.0,
            floatingLimit = prizes[playCount]?.values?.firstOrNull { it.amount == null }?.maximum ?: 0
        )
    }

    fun prizeOutcomes(selectedCount: Int, playCount: Int): List<NativeKl8PrizeOutcome> {
        require(playCount in 1..10) { "快乐8官方奖金只支持选1至选10" }
        // Returns an empty list when the pool is smaller than playCount or its size is outside
        // 1..80.
        if (selectedCount < playCount || selectedCount !in 1..80) return emptyList()
        // Only 60 numbers are undrawn, so a pool of n numbers hits at least n − 60 and at most
        // min(n, 20). For example, n = 70 gives rows for 10 through 20 hits.
        return (maxOf(0, selectedCount - 60)..minOf(selectedCount, 20)).map { selectedHits ->
            var winningBets = 0L
            var fixedPrize = 0.0
            var floatingBets = 0L
            for (hits in 0..playCount) {
                val combinations = combination(selectedHits, hits) *
                    combination(selectedCount - selectedHits, playCount - hits)
                val prize = prizes[playCount]?.get(hits) ?: continue
                winningBets += combinations
                val amount = prize.amount
                if (amount == null) {
                    floatingBets += combinations
                } else {
                    fixedPrize += amount.toDouble() * combinations
                }
            }
            NativeKl8PrizeOutcome(
                selectedHits = selectedHits,
                probability = exactHitProbability(selectedCount, selectedHits),
                winningBets = winningBets,
                fixedPrize = fixedPrize,
                floatingBets = floatingBets,
                floatingLimit = prizes[playCount]?.values?.firstOrNull { it.amount == null }?.maximum ?: 0
            )
        }
    }

    fun backtest(
        selectedNumbers: Iterable<Int>,
        playCount: Int,
        rows: List<NativeDrawRow>,
        window: Int,
        conditionHits: Set<Int> = emptySet()
    ): NativeKl8BacktestSummary {
        // Used only for the bet count and the group range. evaluatePool normalizes selectedNumbers
        // again for each row.
        val selected = normalizedNumbers(selectedNumbers)
        // Only the last `window` rows are replayed, with window clamped to 1..2000. They keep list
        // order, so cumulativeFixedProfit accumulates in that order.
        val cappedWindow = window.coerceIn(1, 2_000)
        val drawRows = rows.takeLast(cappedWindow)
        var runningProfit = 0.0
        val entries = drawRows.map { row ->
            val draw = row.values.mapNotNull(String::toIntOrNull)
            // With an empty window no call is made, so an invalid playCount throws only when at
            // least one row is replayed.
            val result = evaluatePool(selectedNumbers, playCount, draw)
            val profit = result.fixedPrize - result.investment
            runningProfit += profit
            // When conditionHits is empty, conditionHit means any winning bet. Otherwise it means
            // the pool's hit count is in the set.
            NativeKl8BacktestEntry(
                period = row.period,
                date = row.date,
                selectedHits = result.hits,
                conditionHit = if (conditionHits.isEmpty()) result.winningBets > 0L else result.hits in conditionHits,
                winningBets = result.winningBets,
                fixedPrize = result.fixedPrize,
                floatingBets = result.floatingBets,
                floatingLimit = result.floatingLimit,
                investment = result.investment,
                fixedProfit = profit,
                cumulativeFixedProfit = runningProfit
            )
        }
        // Computed once, because the bet count is the same for every period.
        val combinations = combination(selected.size, playCount)
        val pools = entries.map { entry ->
            entry.period to NativeKl8PoolPrize(
                hits = entry.selectedHits,
                betCount = combinations,
                winningBets = entry.winningBets,
                fixedPrize = entry.fixedPrize,
                floatingBets = entry.floatingBets,
                investment = entry.investment,
                floatingLimit = entry.floatingLimit
            )
        }
        // Groups cover every reachable hit count, including counts no draw produced, which get
        // periodCount = 0.
        val groups = (maxOf(0, selected.size - 60)..minOf(selected.size, 20)).map { hits ->
            val matches = entries.filter { it.selectedHits == hits }
            // Groups with no matching periods sum to 0 and have fixedProfit 0.
            val fixed = matches.sumOf { it.fixedPrize }
            val investment = matches.sumOf { it.investment }
            NativeKl8BacktestGroup(
                selectedHits = hits,
                conditionHit = if (conditionHits.isEmpty()) matches.any { it.winningBets > 0L } else hits in conditionHits,
                periodCount = matches.size,
                winningBets = matches.sumOf { it.winningBets },
                fixedPrize = fixed,
                floatingBets = matches.sumOf { it.floatingBets },
                investment = investment,
                fixedProfit = fixed - investment
            )
        }
        // Totals are summed over the replayed periods only, in the same order as entries.
        return NativeKl8BacktestSummary(
            periodCount = pools.size,
            winningBets = pools.sumOf { it.second.winningBets },
            fixedPrize = pools.sumOf { it.second.fixedPrize },
            floatingBets = pools.sumOf { it.second.floatingBets },
            investment = pools.sumOf { it.second.investment },
            entries = pools,
            groups = groups,
            periodEntries = entries
        )
    }

    fun coldNumbers(
        rows: List<NativeDrawRow>,
        historyWindow: Int,
        recentWindow: Int,
        resultCount: Int
    ): List<NativeKl8ColdNumber> {
        // The history window is clamped to 20..2000 and the recent window to 1..100. takeLast
        // returns every row when fewer exist.
        val historyRows = rows.takeLast(historyWindow.coerceIn(20, 2_000))
        val recentRows = rows.takeLast(recentWindow.coerceIn(1, 100))
        // Values here are not range-filtered, but only 1..80 are ever looked up.
        val recentNumbers = recentRows.flatMap { row -> row.values.mapNotNull(String::toIntOrNull) }.toSet()
        // Indexed directly by number, so slot 0 is unused. distinct makes a number count at most
        // once per row.
        val counts = IntArray(81)
        historyRows.forEach { row ->
            row.values.mapNotNull(String::toIntOrNull)
                .filter { it in 1..80 }
                .distinct()
                .forEach { counts[it] += 1 }
        }
        // Drops numbers seen in the recent window, then sorts by fewest occurrences and breaks
        // ties by the lower number. At most 1 to 30 results are returned, and fewer when many
        // numbers appeared recently.
        return (1..80)
            .map { NativeKl8ColdNumber(it, counts[it], it in recentNumbers) }
            .filter { !it.appearedRecently }
            .sortedWith(compareBy(NativeKl8ColdNumber::occurrences, NativeKl8ColdNumber::number))
            .take(resultCount.coerceIn(1, 30))
    }

    /**
     * An invalid result yields only its error text, or an empty string when the error is null.
     */
    fun format(result: NativeKl8HitResult, detailLimit: Int = 120): String {
        if (!result.valid) return result.error.orEmpty()
        val lines = mutableListOf<String>()
        lines += "开奖号码：${formatNumbers(result.drawNumbers)}"
        lines += "矩阵：选${result.playCount}型 · 共${formatCount(result.totalTickets)}注"
        lines += "命中分布：" + result.hitSummary.joinToString("；") { "中${it.first}个 ${it.second}注" }
        lines += when {
            result.unsupportedPlay -> "奖级：选${result.playCount}不在快乐8官方选1至选10派奖范围内，仅核对命中数量"
            result.winningTickets == 0 -> "中奖：0注 · 固定奖金合计0元"
            else -> buildString {
                append("中奖：").append(result.winningTickets).append("注 · 固定奖金合计")
                    .append(formatMoney(result.fixedPrize)).append("元")
                if (result.floatingTickets > 0) {
                    append("；另有浮动奖").append(result.floatingTickets).append("注，实际奖金以官方开奖公告为准")
                }
            }
        }
        lines += ""
        // The header shows the number of rows actually printed, not the limit.
        lines += "逐注明细（前${minOf(detailLimit, result.details.size)}注）："
        result.details.take(detailLimit).forEach { detail ->
            val matched = if (detail.matched.isEmpty()) "" else "（${formatNumbers(detail.matched)}）"
            val prize = when {
                // floating is checked first because floating details carry amount 0.0.
                detail.floating -> " | 浮动奖（单注最高${formatMoney(detail.maximum.toDouble())}元）"
                detail.winning -> " | ${formatMoney(detail.amount)}元"
                else -> ""
            }
            // The index is padded to three digits, so 7 becomes "007". Indexes of 1000 and above
            // print in full.
            lines += "${detail.index.toString().padStart(3, '0')}. ${formatNumbers(detail.ticket)} | " +
                "中${detail.hits}个$matched | ${detail.level}$prize"
        }
        // Appends a count of the tickets left out of the listing.
        if (result.details.size > detailLimit) lines += "…已省略${result.details.size - detailLimit}注"
        return lines.joinToString("\n")
    }

    /**
     * Iterables are joined with spaces and then scanned for digit runs. For example, "3, 03, 81,
     * -12" yields 3, 3 and 12 (the sign is ignored and 81 is dropped), which becomes [3, 12]. Runs
     * too long for an Int are discarded.
     */
    private fun normalizedNumbers(value: Any?): List<Int> {
        val text = when (value) {
            is Iterable<*> -> value.joinToString(" ")
            else -> value?.toString().orEmpty()
        }
        return Regex("\\d+").findAll(text)
            .mapNotNull { match -> match.value.toIntOrNull() }
            .filter { it in 1..80 }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * Multiplicative binomial that returns 0 when selected is outside 0..total. Each step leaves
     * the exact value C(total − choose + index, index), so the integer division never truncates.
     * For example, C(5,2) goes 1 → 4 → 10.
     */
    private fun combination(total: Int, selected: Int): Long {
        if (selected !in 0..total) return 0L
        val choose = minOf(selected, total - selected)
        var value = 1L
        for (index in 1..choose) {
            value = value * (total - choose + index) / index
        }
        return value
    }

    /**
     * Hypergeometric chance that a 20-number draw hits exactly selectedHits of a
     * selectedCount-number pool: C(n,k) × C(80 − n, 20 − k) / C(80, 20).
     */
    private fun exactHitProbability(selectedCount: Int, selectedHits: Int): Double {
        if (selectedCount !in 0..80 || selectedHits !in 0..20) return 0.0
        val missCount = 80 - selectedCount
        val hitCombinations = combinationDouble(selectedCount, selectedHits)
        val missCombinations = combinationDouble(missCount, 20 - selectedHits)
        val drawCombinations = combinationDouble(80, 20)
        return (hitCombinations * missCombinations / drawCombinations).coerceIn(0.0, 1.0)
    }

    /**
     * Same loop as combination, but in Double, so results can be approximate. It is used only for
     * probabilities.
     */
    private fun combinationDouble(total: Int, selected: Int): Double {
        if (selected !in 0..total) return 0.0
        val choose = minOf(selected, total - selected)
        var value = 1.0
        for (index in 1..choose) {
            value = value * (total - choose + index) / index
        }
        return value
    }

    private fun formatNumbers(numbers: Iterable<Int>): String =
        numbers.sorted().joinToString(" ") { it.toString().padStart(2, '0') }

    /**
     * Locale.CHINA supplies the digit grouping separators.
     */
    private fun formatCount(value: Int): String = NumberFormat.getIntegerInstance(Locale.CHINA).format(value)

    /**
     * Whole values print without decimals, so 152.0 becomes "152", while 4.5 becomes "4.50".
     */
    private fun formatMoney(value: Double): String =
        if (value % 1.0 == 0.0) formatCount(value.toInt()) else String.format(Locale.CHINA, "%.2f", value)
}
