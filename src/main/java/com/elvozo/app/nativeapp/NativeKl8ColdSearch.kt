/*
 * Searches for a set of numbers from 1 to 80 whose count of matching draws stays within configured
 * history and recent ranges, and prefers sets that hit more often recently than before. search
 * splits the rows into an older history window and a recent window, then ranks single numbers by
 * how their rate changed between the two. It scores whole sets through a cached evaluate closure.
 * When the hit threshold can be reached, it runs a seeded genetic search of crossover and
 * mutation, bounded by an evaluation budget. It then returns the best plan plus spread-out
 * alternatives taken from every plan it evaluated. Only DesktopRandom holds state, so the order of
 * its calls fixes the result.
 */
package com.elvozo.app.nativeapp

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object NativeKl8ColdSearch {
    fun search(rows: List<NativeDrawRow>, input: NativeKl8ColdSearchSettings): NativeKl8ColdSearchModel {
        val config = input.normalized()
        if (rows.isEmpty()) return emptyModel(config)

        // The recent window takes the newest rows, and history comes only from the rows before
        // them, so the two never overlap. For example, with 100 rows, recentWindow 30 and
        // historyWindow 50, recent is rows 71–100 and history is rows 21–70.
        val recentWindow = min(config.recentWindow, rows.size).coerceAtLeast(1)
        val recentRows = rows.takeLast(recentWindow)
        val historyRows = rows.dropLast(recentRows.size)
        val historyWindow = min(config.historyWindow, historyRows.size)
        val history = historyRows.takeLast(historyWindow)
        val historyDraws = history.map(::rowNumbers)
        val recentDraws = recentRows.map(::rowNumbers)
        // Both arrays have 81 slots and are indexed directly by number, so slot 0 stays unused;
        // rowNumbers only yields numbers in 1..80.
        val historyCounts = IntArray(81)
        val recentCounts = IntArray(81)
        historyDraws.forEach { draw -> draw.forEach { number -> historyCounts[number] += 1 } }
        recentDraws.forEach { draw -> draw.forEach { number -> recentCounts[number] += 1 } }

        val selectedCount = config.resultLimit
        val hitThreshold = config.chartThreshold
        // A draw has 20 numbers, so a set can match at most min(20, selectedCount) of them. A
        // threshold above that can never be met: hits are then not counted, no plan can qualify,
        // and the genetic search is skipped.
        val hasHitThreshold = hitThreshold <= min(20, selectedCount)
        val qualificationProbability = if (hasHitThreshold) {
            atLeastHitProbability(selectedCount, hitThreshold)
        } else {
            0.0
        }
        // These are the expected numbers of qualifying periods if each draw is independent with
        // the same chance of qualifying. With that chance p, the spread below is the binomial
        // standard deviation sqrt(n·p·(1−p)).
        val historyExpected = historyWindow * qualificationProbability
        val recentExpected = recentWindow * qualificationProbability
        // The spread falls back to 1.0 when it is zero, which happens with an empty window, p = 0
        // or p = 1. This keeps the z-scores and scaled deficits finite.
        val historySd = sqrt(historyExpected * (1.0 - qualificationProbability)).takeIf { it > 0.0 } ?: 1.0
        val recentSd = sqrt(recentExpected * (1.0 - qualificationProbability)).takeIf { it > 0.0 } ?: 1.0
        val candidates = (1..80).map { number ->
            val historyCount = historyCounts[number]
            val recentCount = recentCounts[number]
            val historyRate = if (historyWindow > 0) historyCount.toDouble() / historyWindow else 0.0
            val recentRate = recentCount.toDouble() / recentWindow
            NativeKl8ColdCandidate(
                number,
                historyCount,
                recentCount,
                historyRate,
                recentRate,
                recentRate - historyRate,
            )
        }
        // The ranking puts the largest rise from history rate to recent rate first, then the lower
        // history rate, then the higher recent rate, then the smaller number. This order drives
        // filling, mutation and random plans.
        val rankedCandidates = candidates.sortedWith(
            compareByDescending<NativeKl8ColdCandidate> { it.individualReboundScore }
                .thenBy { it.historyRate }
                .thenByDescending { it.recentRate }
                .thenBy { it.number }
        )
        val candidateRank = rankedCandidates.mapIndexed { index, candidate -> candidate.number to index }.toMap()

        // The cache holds every distinct plan ever evaluated, keyed by its sorted numbers. Its
        // size is the evaluation count that bounds the search, and the final ranking draws on all
        // of its values.
        val cache = linkedMapOf<String, NativeKl8ColdPlan>()
        // The order puts qualifying plans first. Among plans that do not qualify, the smaller
        // scaled violation comes first. Ties then go to the larger score, more recent hits, fewer
        // history hits, and finally the joined number text.
        val planOrder = Comparator<NativeKl8ColdPlan> { a, b ->
            when {
                a.qualifies != b.qualifies -> if (a.qualifies) -1 else 1
                !a.qualifies && a.normalizedViolation != b.normalizedViolation -> a.normalizedViolation.compareTo(b.normalizedViolation)
                a.reboundScore != b.reboundScore -> b.reboundScore.compareTo(a.reboundScore)
                a.recentHitCount != b.recentHitCount -> b.recentHitCount.compareTo(a.recentHitCount)
                a.historyHitCount != b.historyHitCount -> a.historyHitCount.compareTo(b.historyHitCount)
                else -> a.numbers.joinToString(",").compareTo(b.numbers.joinToString(","))
            }
        }
        // Duplicates and numbers outside 1..80 are dropped and the rest sorted. The method returns
        // null unless exactly selectedCount numbers remain. Equal sets therefore share one cache
        // entry and are scored only once.
        fun evaluate(selection: List<Int>): NativeKl8ColdPlan? {
            val normalized = selection.filter { it in 1..80 }
                .distinct()
                .sorted()
                .takeIf { it.size == selectedCount }
                ?: return null
            val key = normalized.joinToString(",")
            return cache.getOrPut(key) {
                val mask = BooleanArray(81).also { flags -> normalized.forEach { number -> flags[number] = true } }
                val historyHits = if (hasHitThreshold) hitPeriods(mask, hitThreshold, historyDraws) else 0
                val recentHits = if (hasHitThreshold) hitPeriods(mask, hitThreshold, recentDraws) else 0
                val historyDeficit = deficit(historyHits, config.historyMinimum, config.historyMaximum)
                val recentDeficit = deficit(recentHits, config.recentMinimum, config.recentMaximum)
                // The z-scores measure how far the hit counts sit from expectation. Their
                // difference rewards a set that does better recently than in history.
                val historyZ = (historyHits - historyExpected) / historySd
                val recentZ = (recentHits - recentExpected) / recentSd
                NativeKl8ColdPlan(
                    normalized,
                    historyHits,
                    recentHits,
                    historyZ,
                    recentZ,
                    recentZ - historyZ,
                    historyDeficit,
                    recentDeficit,
                    historyDeficit / historySd + recentDeficit / recentSd,
                    hasHitThreshold && historyWindow > 0 && historyDeficit == 0 && recentDeficit == 0,
                )
            }
        }

        // The starting best plan is simply the top selectedCount numbers from the single-number
        // ranking.
        var topPlan = evaluate(fillToCount(rankedCandidates.map { it.number }, selectedCount, rankedCandidates))
            ?: throw IllegalArgumentException("Required value was null.")

        if (hasHitThreshold && historyWindow > 0) {
            val population = linkedMapOf<String, NativeKl8ColdPlan>()
            fun addPopulation(draw: List<Int>) {
                evaluate(fillToCount(draw, selectedCount, rankedCandidates))?.let { plan -> population[plan.numbers.joinToString(",")] = plan }
            }
            // The seed text is built from the window boundary periods and every setting. The same
            // data and settings therefore always replay the same random sequence and give the same
            // result.
            val random = DesktopRandom(
                buildString {
                    append(history.firstOrNull()?.period.orEmpty())
                    append("|")
                    append(recentRows.lastOrNull()?.period.orEmpty())
                    append("|")
                    append(config.historyWindow)
                    append("|")
                    append(config.historyMinimum)
                    append("|")
                    append(config.historyMaximum)
                    append("|")
                    append(config.recentWindow)
                    append("|")
                    append(config.recentMinimum)
                    append("|")
                    append(config.recentMaximum)
                    append("|")
                    append(selectedCount)
                    append("|")
                    append(hitThreshold)
                }
            )
            // Three fixed orderings seed the population: the main ranking, rise with fewer history
            // hits, and lowest history rate.
            addPopulation(rankedCandidates.map { it.number })
            addPopulation(candidates.sortedWith(compareByDescending<NativeKl8ColdCandidate> { it.individualReboundScore }.thenBy { it.historyCount }.thenBy { it.number }).map { it.number })
            addPopulation(candidates.sortedWith(compareBy<NativeKl8ColdCandidate> { it.historyRate }.thenByDescending { it.recentCount }.thenBy { it.number }).map { it.number })
            // For each of up to 24 newest recent draws, this keeps that draw's best-ranked
            // numbers, up to the threshold, and fills the rest from the ranking. This seeds sets
            // that would have hit that draw.
            recentDraws.takeLast(min(24, recentDraws.size)).forEach { draw ->
                addPopulation(draw.sortedBy(candidateRank::get).take(min(hitThreshold, selectedCount)))
            }
            // With 80 numbers selected there is only one possible set, so a population of one is
            // enough.
            val populationTarget = if (selectedCount == 80) 1 else 52
            // The budget shrinks as the number of draws to score grows and is clamped to
            // 1400..5200. For example, 300 history rows plus 30 recent rows give 65,000,000 / 4620
            // ≈ 14069, which caps at 5200; 2000 draws give 2321.
            val evaluationBudget = max(1400, min(5200, floor(65_000_000.0 / (14 * max(1, history.size + recentDraws.size))).toInt()))
            while (population.size < populationTarget) addPopulation(randomPlan(rankedCandidates, selectedCount, random))

            var searchPopulation = population.values.sortedWith(planOrder).take(populationTarget)
            // Each generation keeps up to 14 elites and breeds children from random elite pairs
            // until the population is full, the budget is spent, or 500 attempts are made.
            while (cache.size < evaluationBudget) {
                val beforeExplored = cache.size
                searchPopulation = searchPopulation.sortedWith(planOrder)
                if (planOrder.compare(searchPopulation.first(), topPlan) < 0) topPlan = searchPopulation.first()
                val elites = searchPopulation.take(min(14, searchPopulation.size))
                val children = elites.associateBy { it.numbers.joinToString(",") }.toMutableMap()
                var childAttempts = 0
                while (children.size < populationTarget && cache.size < evaluationBudget && childAttempts < 500) {
                    childAttempts += 1
                    val left = elites[floor(random.next() * elites.size).toInt().coerceIn(elites.indices)]
                    val right = elites[floor(random.next() * elites.size).toInt().coerceIn(elites.indices)]
                    var next = crossover(left, right, rankedCandidates, selectedCount, random)
                    if (random.next() < 0.86) next = mutate(next, rankedCandidates, random)
                    evaluate(next)?.let { plan -> children[plan.numbers.joinToString(",")] = plan }
                }
                // The loop stops when no new distinct child was added beyond the elites, or when a
                // generation evaluated nothing new. Either case means further rounds would repeat
                // cached plans.
                if (children.size <= elites.size) break
                searchPopulation = children.values.sortedWith(planOrder).take(populationTarget)
                if (cache.size == beforeExplored) break
            }
            searchPopulation.sortedWith(planOrder).firstOrNull()?.let { best ->
                if (planOrder.compare(best, topPlan) < 0) topPlan = best
            }
        }

        val ranked = cache.values.sortedWith(planOrder)
        val qualifying = ranked.filter { it.qualifies }
        val source = qualifying.ifEmpty { ranked }
        // This is the minimum number of differing numbers between distinct alternatives: 20% of
        // the set size, rounded up and clamped to 1..4. For example, 10 gives 2, 3 gives 1, and 20
        // or more gives 4.
        val targetAlternatives = max(1, min(4, ceil(selectedCount * 0.2).toInt()))
        val alternatives = mutableListOf<NativeKl8ColdPlan>()
        fun addAlternative(plan: NativeKl8ColdPlan?, requireDistinct: Boolean) {
            if (plan == null || alternatives.any { it.numbers == plan.numbers }) return
            // A plan is kept only if it differs from every plan already kept in at least
            // targetAlternatives numbers.
            if (requireDistinct && alternatives.any { kept -> plan.numbers.count { it !in kept.numbers.toSet() } < targetAlternatives }) return
            alternatives += plan
        }
        // The top plan always comes first. The first pass then adds only well-separated plans, and
        // the second pass fills up to 15 with any remaining plans. Qualifying plans are used if
        // any exist; otherwise all plans are used.
        addAlternative(topPlan, false)
        source.forEach { plan -> if (alternatives.size < 15) addAlternative(plan, true) }
        source.forEach { plan -> if (alternatives.size < 15) addAlternative(plan, false) }

        return NativeKl8ColdSearchModel(
            config,
            history.size,
            history.firstOrNull()?.period,
            history.lastOrNull()?.period,
            recentRows.size,
            recentRows.firstOrNull()?.period,
            recentRows.lastOrNull()?.period,
            historyExpected,
            recentExpected,
            qualificationProbability,
            hasHitThreshold,
            cache.size,
            targetAlternatives,
            alternatives,
            candidates,
        )
    }

    /**
     * The given numbers are kept in order, after removing duplicates and values outside the range.
     * The list is then padded with the best-ranked unused candidates and cut to count.
     */
    private fun fillToCount(numbers: List<Int>, count: Int, ranked: List<NativeKl8ColdCandidate>): List<Int> {
        val fill = numbers.filter { it in 1..80 }.distinct().toMutableList()
        ranked.forEach { candidate ->
            if (fill.size < count && candidate.number !in fill) fill += candidate.number
        }
        return fill.take(count)
    }

    /**
     * Each candidate's random key gets a bias of index / 240, up to about 0.33 for the last of 80.
     * Sorting on the key favours higher-ranked numbers without excluding the rest.
     */
    private fun randomPlan(candidates: List<NativeKl8ColdCandidate>, count: Int, random: DesktopRandom): List<Int> {
        return candidates.mapIndexed { index, candidate ->
            candidate to (random.next() + index / 240.0)
        }.sortedBy { it.second }.take(count).map { it.first.number }
    }

    private fun mutate(numbers: List<Int>, candidates: List<NativeKl8ColdCandidate>, random: DesktopRandom): List<Int> {
        val next = numbers.toMutableList()
        // The set changes one position, or two with a chance of 0.28. Each change swaps in a
        // number not already selected.
        val changes = if (random.next() < 0.28) 2 else 1
        repeat(changes) {
            val selected = next.toSet()
            val pool = candidates.filter { it.number !in selected }
            if (pool.isNotEmpty()) {
                val position = floor(random.next() * next.size).toInt().coerceIn(next.indices)
                // Raising a uniform draw to the power 1.7 skews it toward 0, so replacements lean
                // toward the front of the ranked pool.
                val index = floor(random.next().pow(1.7) * pool.size).toInt().coerceIn(pool.indices)
                next[position] = pool[index].number
            }
        }
        return next
    }

    private fun crossover(
        first: NativeKl8ColdPlan,
        second: NativeKl8ColdPlan,
        candidates: List<NativeKl8ColdCandidate>,
        count: Int,
        random: DesktopRandom,
    ): List<Int> {
        val firstSet = first.numbers.toSet()
        val secondSet = second.numbers.toSet()
        // Numbers shared by both parents lead and are always kept. The union that follows is
        // shuffled with shared numbers nudged earlier, and fillToCount removes the repeats and
        // trims the list to count.
        val shared = first.numbers.filter { it in secondSet }
        val rest = (first.numbers + second.numbers).distinct()
            .map { number -> number to (random.next() + if (number in firstSet && number in secondSet) -0.35 else 0.0) }
            .sortedBy { it.second }
            .map { it.first }
        return fillToCount(shared + rest, count, candidates)
    }

    private fun rowNumbers(row: NativeDrawRow): List<Int> =
        row.values.mapNotNull { it.toIntOrNull() }.filter { it in 1..80 }.distinct()

    private fun hitPeriods(mask: BooleanArray, threshold: Int, draws: List<List<Int>>): Int =
        draws.count { draw -> draw.isNotEmpty() && draw.count { number -> mask[number] } >= threshold }

    /**
     * This sums the hypergeometric probability that a set of selectedCount numbers shares exactly
     * h numbers with a random 20-of-80 draw, for each h from the threshold up to the maximum. The
     * clamp absorbs floating rounding.
     */
    private fun atLeastHitProbability(selectedCount: Int, threshold: Int): Double {
        var probability = 0.0
        for (hits in threshold..min(20, selectedCount)) {
            probability += combination(selectedCount, hits) *
                    combination(80 - selectedCount, 20 - hits) /
                    combination(80, 20)
        }
        return probability.coerceIn(0.0, 1.0)
    }

    /**
     * The method multiplies over the smaller side of the symmetry, building each partial product
     * as an exact binomial. For example, combination(5, 2) gives 4 / 1 = 4, then 4 · 5 / 2 = 10.
     * Out-of-range arguments yield 0.
     */
    private fun combination(total: Int, selected: Int): Double {
        if (selected < 0 || selected > total) return 0.0
        val lower = min(selected, total - selected)
        var result = 1.0
        for (index in 1..lower) {
            result = result * (total - lower + index) / index
        }
        return result
    }

    /**
     * This is the distance outside the inclusive range. For example, value 3 with range 5..8 gives
     * 2, and value 10 gives 2.
     */
    private fun deficit(value: Int, minimum: Int, maximum: Int): Int =
        when {
            value < minimum -> minimum - value
            value > maximum -> value - maximum
            else -> 0
        }

    /**
     * The empty model keeps the same reachability test and alternative spacing as a full search,
     * so only counts, periods and lists are empty.
     */
    private fun emptyModel(config: NativeKl8ColdSearchSettings): NativeKl8ColdSearchModel =
        NativeKl8ColdSearchModel(
            config,
            0,
            null,
            null,
            0,
            null,
            null,
            0.0,
            0.0,
            0.0,
            config.chartThreshold <= min(20, config.resultLimit),
            0,
            max(1, min(4, ceil(config.resultLimit * 0.2).toInt())),
            emptyList(),
            emptyList(),
        )

    // Deterministic generator seeded by an FNV-1a hash of the seed text.
    private class DesktopRandom(seedText: String) {
        private var state = 0x811c9dc5.toInt()

        init {
            seedText.forEach { char -> state = (state xor char.code) * 16_777_619 }
        }

        // Each call advances the state by a fixed step, scrambles it with shifts and multiplies,
        // and divides the unsigned 32-bit result by 2^32. The result always lies in [0, 1).
        fun next(): Double {
            state += 0x6d2b79f5
            var value = state
            value = value xor (value ushr 15)
            value *= value or 1
            value = value xor (value + (value xor (value ushr 7)) * (value or 61))
            value = value xor (value ushr 14)
            return (value.toUInt().toDouble() / 4_294_967_296.0)
        }
    }
}
