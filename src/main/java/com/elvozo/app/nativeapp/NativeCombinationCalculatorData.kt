/*
 * Counts and lists lottery number combinations for three fixed games, each split into one or more
 * numbered regions. calculate checks the pools, kill numbers, dan numbers, pick counts, conditions
 * and kl8 shape filters, then multiplies the per-region counts into a NativeCombinationResult.
 * page and pageRegion take that result and turn zero-based indices back into formatted tickets by
 * unranking each region. Counting and unranking must therefore visit the same sets in the same
 * order. Counting uses plain binomials, a dynamic program over condition membership groups, or a
 * memoized search when post filters are set, and all arithmetic throws ArithmeticException on Long
 * overflow.
 */
package com.elvozo.app.nativeapp

import kotlin.math.min

object NativeCombinationCalculatorData {
    /**
     * Each region gives its inclusive number range, its default pick, and whether it allows dan
     * numbers. Only the kl8 region sets explicit minPick and maxPick here. The region key is what
     * conditions refer to, and shapeConditions always targets the key "numbers".
     */
    private val games = listOf(
        NativeCombinationGame(
            "kl8",
            "快乐8",
            listOf(NativeCombinationRegion("numbers", "选号", 1, 80, defaultPick = 5, minPick = 1, maxPick = 15))
        ),
        NativeCombinationGame(
            "ssq",
            "双色球",
            listOf(
                NativeCombinationRegion("red", "红球", 1, 33, defaultPick = 6, supportsDan = true),
                NativeCombinationRegion("blue", "蓝球", 1, 16, defaultPick = 1)
            )
        ),
        NativeCombinationGame(
            "dlt",
            "大乐透",
            listOf(
                NativeCombinationRegion("front", "前区", 1, 35, defaultPick = 5, supportsDan = true),
                NativeCombinationRegion("back", "后区", 1, 12, defaultPick = 2, supportsDan = true)
            )
        )
    )

    /**
     * Linear lookup by key. Any key outside the three listed games throws
     * IllegalArgumentException, so every public entry point rejects unknown games through this
     * call.
     */
    fun game(key: String): NativeCombinationGame =
        games.firstOrNull { it.key == key } ?: throw IllegalArgumentException("unsupported combination calculator: $key")

    fun games(): List<NativeCombinationGame> = games

    /**
     * The list arguments are indexed by region in game order, and a null entry means no
     * restriction for that region. The order of checks matters: kill numbers are resolved first
     * because both the pools and the dan checks depend on them.
     */
    fun calculate(
        gameKey: String,
        allowedByRegion: List<Set<Int>?>,
        picks: List<Int>? = null,
        conditions: List<NativeCombinationCondition> = emptyList(),
        danByRegion: List<Set<Int>?>? = null,
        killByRegion: List<Set<Int>?>? = null,
        kl8Filters: NativeKl8ShapeFilters = NativeKl8ShapeFilters()
    ): NativeCombinationResult {
        val game = game(gameKey)
        require(allowedByRegion.size == game.regions.size) { "expected ${game.regions.size} selection pools" }
        // A null picks list falls back to each region's defaultPick, e.g. ssq gives [6, 1].
        val effectivePicks = picks ?: game.regions.map { it.defaultPick }
        require(effectivePicks.size == game.regions.size) { "expected ${game.regions.size} pick counts" }
        // singleOrNull yields the pick only for one-region games, so for ssq or dlt the pick
        // argument is null, and any active filter is rejected there.
        val normalizedFilters = normalizeKl8Filters(gameKey, kl8Filters, effectivePicks.singleOrNull())

        val killByRegionValue = killByRegion ?: List(game.regions.size) { null }
        require(killByRegionValue.size == game.regions.size) { "expected ${game.regions.size} kill pools" }
        val killValues = game.regions.mapIndexed { index, region ->
            val kill = killByRegionValue[index].orEmpty().toSortedSet()
            require(kill.all { it in region.start..region.end }) { "${region.label} kill number is out of range" }
            kill
        }
        // A null pool means the full region range. Kill numbers are then removed, so a region with
        // allowed null and kill {3} has every number except 3. The range check runs after kill
        // removal, so an out-of-range allowed number still throws.
        val effectivePools = game.regions.zip(allowedByRegion).mapIndexed { index, (region, allowed) ->
            val values = allowed ?: (region.start..region.end).toSet()
            val result = values.toSortedSet().filterNot { it in killValues[index] }
            require(result.all { it in region.start..region.end }) { "${region.label} number is out of range" }
            result
        }
        val danValues = danByRegion ?: List(game.regions.size) { null }
        require(danValues.size == game.regions.size) { "expected ${game.regions.size} dan pools" }
        val effectiveDans = game.regions.mapIndexed { index, region ->
            val dan = danValues[index].orEmpty().toSortedSet()
            if (!region.supportsDan) require(dan.isEmpty()) { "${region.label} does not support dan numbers" }
            require(dan.all { it in region.start..region.end }) { "${region.label} dan number is out of range" }
            // At least one number must still be chosen freely. With 6 red picks, at most 5 dan
            // numbers are accepted.
            require(dan.size < effectivePicks[index]) { "${region.label} dan count must be less than pick count" }
            require(dan.none { it in killValues[index] }) { "${region.label} dan and kill numbers must not overlap" }
            // When no pool was given, the pool is the full range minus the kills, which already
            // holds every checked dan number, so the check is needed only for explicit pools.
            if (allowedByRegion[index] != null) require(effectivePools[index].containsAll(dan)) { "${region.label} dan numbers must be inside the selected pool" }
            dan
        }
        effectivePicks.forEachIndexed { index, pick ->
            val region = game.regions[index]
            require(pick in region.minPick..region.maxPick) { "${region.label} pick count is invalid" }
        }
        val normalizedConditions = conditions.map { condition ->
            val region = game.regions.firstOrNull { it.key == condition.regionKey }
                ?: throw IllegalArgumentException("unknown condition region: ${condition.regionKey}")
            val numbers = condition.numbers.toSortedSet()
            val counts = condition.counts.toSortedSet()
            require(numbers.isNotEmpty()) { "${region.label} condition numbers must not be empty" }
            require(numbers.all { it in region.start..region.end }) { "${region.label} condition number is out of range" }
            require(counts.isNotEmpty()) { "${region.label} condition count is invalid" }
            // Each count must be non-negative and no larger than the condition's number set. It
            // must also be at most the region's pick count, except for kl8, where the bound is the
            // larger of 13 and the single pick count.
            require(counts.all { it >= 0 && (game.key == "kl8" && 13.coerceAtLeast(effectivePicks.single()) >= it || game.key != "kl8" && effectivePicks[game.regions.indexOf(region)] >= it) && it <= numbers.size }) { "${region.label} condition count is invalid" }
            NativeCombinationCondition(region.key, numbers, counts, condition.atLeast)
        }
        // Shape filters become extra conditions on the kl8 region. They are not stored in the
        // result, so page and pageRegion must rebuild them the same way to reproduce these counts.
        val shapeConditions = shapeConditions(normalizedFilters)
        val allConditions = normalizedConditions + shapeConditions
        val regionCounts = game.regions.mapIndexed { index, region ->
            regionCombinationCount(effectivePools[index], effectivePicks[index], allConditions.filter { it.regionKey == region.key }, effectiveDans[index], normalizedFilters)
        }
        // Tickets are the Cartesian product of the regions. ssq defaults give C(33,6) × C(16,1) =
        // 1107568 × 16 = 17721088. A zero in any region makes the total zero.
        val total = regionCounts.fold(1L) { product, count -> checkedMultiply(product, count) }
        return NativeCombinationResult(game, effectivePools, effectivePicks, total, normalizedConditions, effectiveDans, killValues, normalizedFilters)
    }

    /**
     * Pages are zero-based. Each string is one full ticket, in the same global order that
     * calculate counted.
     */
    fun page(result: NativeCombinationResult, page: Long, pageSize: Int = 200): List<String> {
        require(page >= 0) { "page must not be negative" }
        require(pageSize > 0) { "page size must be positive" }
        if (result.totalCount == 0L) return emptyList()
        // A start past the total returns an empty list rather than throwing. Only the
        // multiplication itself can overflow.
        val start = checkedMultiply(page, pageSize.toLong())
        if (start >= result.totalCount) return emptyList()
        val end = min(result.totalCount, start + pageSize.toLong())
        val conditions = result.conditions + shapeConditions(result.kl8Filters)
        val regionConditions = result.game.regions.map { region -> conditions.filter { it.regionKey == region.key } }
        // One memo map per region, because a Suffix key is only meaningful for one fixed pool,
        // condition list and dan set. The maps are shared by every index on this page.
        val suffixes = List(result.pools.size) { mutableMapOf<Suffix, Long>() }
        // Counters are built once per call, so their memo carries across all indices of the page
        // instead of being rebuilt by unrankRegion for each index.
        val constrainedCounters = if (result.kl8Filters.hasPostFilters()) result.pools.indices.map { regionIndex ->
            require(result.dans[regionIndex].isEmpty()) { "shape filters do not support dan numbers" }
            ConstrainedRegionCounter(result.pools[regionIndex], result.picks[regionIndex], regionConditions[regionIndex], result.kl8Filters)
        } else null
        // These totals act as the digit radices. None can be zero here, because a zero region
        // would have made totalCount zero and returned early above.
        val regionTotals = result.pools.indices.map { index ->
            constrainedCounters?.get(index)?.count() ?: regionCombinationCount(result.pools[index], result.picks[index], regionConditions[index], result.dans[index], result.kl8Filters)
        }
        // Each global index is split into per-region indices, last region varying fastest.
        return (start until end).map { word ->
            var remainder = word
            val regionParts = ArrayList<List<Int>>(result.pools.size)
            for (index in result.pools.indices.reversed()) {
                val radix = regionTotals[index]
                val localIndex = remainder % radix
                remainder /= radix
                regionParts += constrainedCounters?.get(index)?.unrank(localIndex)
                    ?: unrankRegion(result.pools[index], result.picks[index], localIndex, regionConditions[index], result.dans[index], result.kl8Filters, suffixes[index])
            }
            // Parts were collected from the last region to the first, so they are reversed back
            // into game order before formatting.
            format(result.game, regionParts.asReversed())
        }
    }

    fun pageCount(result: NativeCombinationResult, pageSize: Int = 200): Long {
        require(pageSize > 0) { "page size must be positive" }
        // Ceiling division, e.g. 401 tickets at 200 per page give (401 + 199) / 200 = 3 pages.
        return if (result.totalCount == 0L) 0L else (result.totalCount + pageSize - 1L) / pageSize.toLong()
    }

    /**
     * Lists one region's combinations alone, ignoring the other regions. The region total is
     * recomputed here rather than taken from totalCount.
     */
    fun pageRegion(result: NativeCombinationResult, regionIndex: Int, page: Long, pageSize: Int = 200): List<String> {
        require(regionIndex in result.game.regions.indices) { "region index is invalid" }
        require(page >= 0) { "page must not be negative" }
        require(pageSize > 0) { "page size must be positive" }
        val region = result.game.regions[regionIndex]
        val conditions = (result.conditions + shapeConditions(result.kl8Filters)).filter { it.regionKey == region.key }
        val counter = if (result.kl8Filters.hasPostFilters()) {
            require(result.dans[regionIndex].isEmpty()) { "shape filters do not support dan numbers" }
            ConstrainedRegionCounter(result.pools[regionIndex], result.picks[regionIndex], conditions, result.kl8Filters)
        } else null
        val total = counter?.count() ?: regionCombinationCount(result.pools[regionIndex], result.picks[regionIndex], conditions, result.dans[regionIndex], result.kl8Filters)
        val start = checkedMultiply(page, pageSize.toLong())
        if (start >= total) return emptyList()
        val suffixes = mutableMapOf<Suffix, Long>()
        return (start until min(total, start + pageSize.toLong())).map { index ->
            (counter?.unrank(index) ?: unrankRegion(result.pools[regionIndex], result.picks[regionIndex], index, conditions, result.dans[regionIndex], result.kl8Filters, suffixes)).joinToString(" ", transform = NativeCombinationCalculatorData::formatNumber)
        }
    }

    /**
     * kl8 prints its single region as space-separated numbers. ssq and dlt join their regions with
     * " + ", e.g. "01 02 03 04 05 06 + 07".
     */
    private fun format(game: NativeCombinationGame, parts: List<List<Int>>): String = when (game.key) {
        "kl8" -> parts.single().joinToString(" ", transform = NativeCombinationCalculatorData::formatNumber)
        "ssq", "dlt" -> parts.joinToString(" + ") { region -> region.joinToString(" ", transform = NativeCombinationCalculatorData::formatNumber) }
        else -> error("unsupported combination format: ${game.key}")
    }

    /**
     * Pads to two digits, so 7 becomes "07" and 80 stays "80".
     */
    private fun formatNumber(number: Int): String = number.toString().padStart(2, '0')

    /**
     * Returns the index-th pick-subset of the pool in lexicographic order of pool positions. For
     * each slot it skips whole blocks of C(remaining pool, remaining slots). Example: pool
     * [1,2,3,4], pick 2, index 3. Candidate 1 has a block of C(3,1) = 3, so rank drops to 0.
     * Candidate 2 has a block of C(2,1) = 2, so 2 is taken, then 3, giving [2,3]. The index must
     * be below C(pool.size, pick).
     */
    private fun unrank(pool: List<Int>, pick: Int, index: Long): List<Int> {
        var rank = index
        var start = 0
        val result = ArrayList<Int>(pick)
        repeat(pick) { slot ->
            val remainingSlots = pick - slot - 1
            for (candidate in start..pool.size - remainingSlots - 1) {
                val block = combinationCount(pool.size - candidate - 1, remainingSlots)
                if (rank < block) {
                    result += pool[candidate]
                    start = candidate + 1
                    break
                } else {
                    rank -= block
                }
            }
        }
        return result
    }

    /**
     * Dan numbers are always in the ticket, so only pick minus dan.size numbers are chosen from
     * the rest of the pool. Example: red dan {1,2} with pick 6 leaves C(31,4) = 31465 choices.
     */
    private fun regionCombinationCount(
        pool: List<Int>,
        pick: Int,
        conditions: List<NativeCombinationCondition>,
        dan: Set<Int>,
        filters: NativeKl8ShapeFilters
    ): Long {
        val base = pool.filterNot { it in dan }
        val remaining = pick - dan.size
        // A negative remainder means more dan numbers than picks, which gives no combinations.
        if (remaining < 0) return 0
        if (filters.hasPostFilters()) {
            require(dan.isEmpty()) { "shape filters do not support dan numbers" }
            return ConstrainedRegionCounter(base, remaining, conditions, filters).count()
        }
        if (conditions.isEmpty()) return combinationCount(base.size, remaining)
        // Dan numbers already count toward each condition before any free number is chosen.
        val initialHits = conditions.map { condition -> dan.count { it in condition.numbers } }
        return conditionalCount(base, remaining, conditions, initialHits)
    }

    // Counts picks by grouping numbers with identical condition membership and tracking hit totals.
    private fun conditionalCount(pool: List<Int>, pick: Int, conditions: List<NativeCombinationCondition>, initialHits: List<Int>): Long {
        // States map (numbers picked, hits per condition) to the number of ways to reach them.
        // Numbers in one membership group affect hits identically, so taking k of a group of size
        // g adds C(g,k) ways. Example: condition {1,2,3} with count {2}, pool 1..10, pick 5 gives
        // C(3,2) × C(7,3) = 3 × 35 = 105.
        if (conditions.isEmpty()) return combinationCount(pool.size, pick)
        var states = mapOf(HitState(0, initialHits) to 1L)
        for (group in membershipGroups(pool, conditions)) {
            val nextStates = mutableMapOf<HitState, Long>()
            states.forEach { (state, count) ->
                for (fromGroup in 0..minOf(group.size, pick - state.picked)) {
                    val hits = state.hits.mapIndexed { index, hit -> hit + group.membership[index] * fromGroup }
                    // Prunes states that already exceed the largest allowed count of an exact
                    // condition, since hits never decrease.
                    if (!canStillMatch(hits, conditions)) continue
                    val key = HitState(state.picked + fromGroup, hits)
                    nextStates[key] = checkedAdd(nextStates[key] ?: 0, checkedMultiply(count, combinationCount(group.size, fromGroup)))
                }
            }
            states = nextStates
        }
        // Only states that reached exactly pick numbers and satisfy every condition contribute to
        // the total.
        return states.entries.asSequence()
            .filter { (state, _) -> state.picked == pick && matchesConditions(state.hits, conditions) }
            .fold(0L) { sum, (_, count) -> checkedAdd(sum, count) }
    }

    /**
     * Must mirror regionCombinationCount branch for branch, because index ranges come from those
     * counts. Dan numbers are merged into the free tail and sorted, so the output is ascending but
     * the index order follows the free numbers only.
     */
    private fun unrankRegion(
        pool: List<Int>,
        pick: Int,
        index: Long,
        conditions: List<NativeCombinationCondition>,
        dan: Set<Int>,
        filters: NativeKl8ShapeFilters,
        suffixes: MutableMap<Suffix, Long>
    ): List<Int> {
        val base = pool.filterNot { it in dan }
        val remaining = pick - dan.size
        if (filters.hasPostFilters()) {
            require(dan.isEmpty()) { "shape filters do not support dan numbers" }
            return ConstrainedRegionCounter(base, remaining, conditions, filters).unrank(index)
        }
        // The shortcut applies to a single exact condition with several counts and no dan or filters. It
        // enumerates by hit count, and its total must match what conditionalCount counted.
        if (conditions.size == 1 && conditions[0].counts.size > 1 && !conditions[0].atLeast && dan.isEmpty() && !filters.hasAnyFilter()) {
            return unrankMultipleCountProfile(base, remaining, index, conditions[0])
        }
        val tail = if (conditions.isEmpty()) {
            unrank(base, remaining, index)
        } else {
            val initialHits = conditions.map { condition -> dan.count { it in condition.numbers } }
            unrankConditional(base, remaining, index, conditions, initialHits, suffixes)
        }
        return (dan + tail).sorted()
    }

    /**
     * Splits the pool into condition numbers and the rest. Blocks are taken from the highest hit
     * count down, each of size C(matched, hit) × C(unmatched, pick − hit). Inside a block, rank /
     * C(unmatched, miss) selects the matched subset and the remainder selects the unmatched
     * subset. Example: matched 3, unmatched 7, pick 5, counts {1,2}. The first block has 105
     * entries, so index 110 falls in the hit-1 block at rank 5. That gives matched index 5 / 35 =
     * 0 and unmatched index 5.
     */
    private fun unrankMultipleCountProfile(
        pool: List<Int>,
        pick: Int,
        index: Long,
        condition: NativeCombinationCondition
    ): List<Int> {
        val matched = pool.filter { it in condition.numbers }
        val unmatched = pool.filterNot { it in condition.numbers }
        var rank = index
        for (hitCount in condition.counts.sortedDescending()) {
            val missCount = pick - hitCount
            val block = checkedMultiply(combinationCount(matched.size, hitCount), combinationCount(unmatched.size, missCount))
            if (rank < block) {
                val missingIndex = rank / combinationCount(unmatched.size, missCount)
                val lastIndex = rank % combinationCount(unmatched.size, missCount)
                val chosen = unrank(matched, hitCount, missingIndex) + unrank(unmatched, missCount, lastIndex)
                return chosen.sorted()
            }
            rank -= block
        }
        throw IllegalStateException("multi-count combination index out of range")
    }

    /**
     * The same greedy walk as unrank, but each candidate's block is the number of valid
     * completions after choosing it. That number comes from conditionalCount on the pool suffix,
     * starting with the updated hits. An index at or above the region total throws.
     */
    private fun unrankConditional(
        pool: List<Int>,
        basePick: Int,
        baseIndex: Long,
        conditions: List<NativeCombinationCondition>,
        initialHits: List<Int>,
        suffixes: MutableMap<Suffix, Long>
    ): List<Int> {
        var rank = baseIndex
        var pick = basePick
        var start = 0
        var hits = initialHits
        val result = ArrayList<Int>(pick)
        while (pick > 0) {
            var chosen: Int? = null
            for (candidate in start..pool.size - pick) {
                val value = pool[candidate]
                val nextHits = hits.mapIndexed { index, hit -> hit + if (value in conditions[index].numbers) 1 else 0 }
                val suffix = Suffix(candidate + 1, pick - 1, nextHits)
                // Completion counts depend only on suffix start, picks left and hits, so they are
                // cached in the caller's map and reused across indices on the same page.
                val block = suffixes.getOrPut(suffix) { conditionalCount(pool.subList(suffix.start, pool.size), suffix.pick, conditions, suffix.hits) }
                if (rank < block) {
                    chosen = candidate
                    result += value
                    pick -= 1
                    start = candidate + 1
                    hits = nextHits
                    break
                }
                rank -= block
            }
            if (chosen == null) throw IllegalStateException("conditional combination index out of range")
        }
        return result
    }

    /**
     * Numbers with the same 0/1 membership vector across all conditions are interchangeable for
     * counting. Each vector gets one group with its size, in first-seen order. Example: condition
     * {1,2,3} over pool 1..10 gives groups [1]×3 and [0]×7.
     */
    private fun membershipGroups(pool: List<Int>, conditions: List<NativeCombinationCondition>): List<MembershipGroup> {
        val groups = linkedMapOf<String, MembershipGroup>()
        pool.forEach { number ->
            val membership = conditions.map { if (number in it.numbers) 1 else 0 }
            val key = membership.joinToString(",") { it.toString() }
            groups[key] = groups[key]?.copy(size = groups[key]!!.size + 1) ?: MembershipGroup(membership, 1)
        }
        return groups.values.toList()
    }

    /**
     * Conditions with atLeast never prune. Exact conditions fail once hits pass their largest
     * count, and an empty count set compares against −1.
     */
    private fun canStillMatch(hits: List<Int>, conditions: List<NativeCombinationCondition>): Boolean = conditions.indices.all { index ->
        conditions[index].atLeast || hits[index] <= (conditions[index].counts.maxOrNull() ?: -1)
    }

    /**
     * atLeast needs hits of at least the smallest listed count. Otherwise the hit total must be
     * one of the listed counts exactly.
     */
    private fun matchesConditions(hits: List<Int>, conditions: List<NativeCombinationCondition>): Boolean = conditions.indices.all { index ->
        if (conditions[index].atLeast) hits[index] >= (conditions[index].counts.minOrNull() ?: Int.MAX_VALUE)
        else hits[index] in conditions[index].counts
    }

    /**
     * Multiplies and divides step by step so each intermediate value stays an exact binomial. For
     * C(5,2): 1 × 4 / 1 = 4, then 4 × 5 / 2 = 10. Out-of-range k gives 0, and using min(k, n − k)
     * keeps the loop short.
     */
    private fun combinationCount(n: Int, k: Int): Long {
        if (k < 0 || k > n) return 0
        val value = min(k, n - k)
        var result = 1L
        for (i in 1..value) {
            result = checkedMultiply(result, (n - value + i).toLong()) / i.toLong()
        }
        return result
    }

    /**
     * The bound check relies on the operands being non-negative, as every count and page value
     * passed here is.
     */
    private fun checkedMultiply(left: Long, right: Long): Long {
        if (left != 0L && right > Long.MAX_VALUE / left) throw ArithmeticException("combination count overflow")
        return left * right
    }

    private fun checkedAdd(left: Long, right: Long): Long {
        if (right > Long.MAX_VALUE - left) throw ArithmeticException("combination count overflow")
        return left + right
    }

    /**
     * quarterCounts must always have four entries, even when no filter is active. When nothing is
     * active, the default filters are returned so later hasAnyFilter checks see a uniform value.
     * Otherwise the game and pick are checked, and every count set is range-checked against the
     * pick and sorted.
     */
    private fun normalizeKl8Filters(gameKey: String, filters: NativeKl8ShapeFilters, pick: Int?): NativeKl8ShapeFilters {
        require(filters.quarterCounts.size == 4) { "expected four kl8 quarter filters" }
        if (!filters.hasAnyFilter()) return NativeKl8ShapeFilters()
        require(gameKey == "kl8") { "shape filters are only supported for kl8" }
        requireNotNull(pick) { "kl8 pick count is required for shape filters" }
        require(filters.sumMinimum == null || filters.sumMaximum == null || filters.sumMinimum <= filters.sumMaximum) { "kl8 minimum sum must not exceed maximum sum" }
        require(filters.consecutiveMinimum in 0..pick) { "kl8 consecutive minimum is out of range" }
        fun normalize(counts: Set<Int>) = counts.also { require(it.all { value -> value in 0..pick }) { "kl8 shape count is out of range" } }.toSortedSet()
        return filters.copy(
            oddCounts = normalize(filters.oddCounts),
            bigCounts = normalize(filters.bigCounts),
            quarterCounts = filters.quarterCounts.map(::normalize)
        )
    }

    // Turns odd, big and quarter count filters into conditions on the kl8 number region.
    private fun shapeConditions(filters: NativeKl8ShapeFilters): List<NativeCombinationCondition> {
        // Produces up to six conditions on region "numbers": odd numbers, 41..80, and the quarters
        // 1..20, 21..40, 41..60 and 61..80. A filter with an empty count set adds no condition.
        if (!filters.hasAnyFilter()) return emptyList()
        val grouped = listOf(
            filters.oddCounts to (1..80).filter { it % 2 == 1 }.toSet(),
            filters.bigCounts to (41..80).toSet()
        ) + filters.quarterCounts.mapIndexed { index, counts -> counts to ((index * 20) + 1..(index * 20) + 20).toSet() }
        return grouped.mapNotNull { (counts, numbers) ->
            if (counts.isEmpty()) null else NativeCombinationCondition("numbers", numbers, counts)
        }
    }

    // Memoized counting and unranking under conditions plus sum and consecutive-run filters.
    private class ConstrainedRegionCounter(
        private val pool: List<Int>,
        private val pick: Int,
        private val conditions: List<NativeCombinationCondition>,
        private val filters: NativeKl8ShapeFilters
    ) {
        private val memo = mutableMapOf<ShapeStateKey, Long>()

        /**
         * The start state has nothing chosen: zero hits, zero sum, no previous number
         * (Int.MIN_VALUE), and a run length of zero.
         */
        fun count(): Long = visit(0, pick, List(conditions.size) { 0 }, 0, Int.MIN_VALUE, 0, false)

        /**
         * Walks the pool like unrank, but each candidate's block is the memoized visit count for
         * the full state after taking it. The state updates here must match visit exactly, or the
         * ranks drift.
         */
        fun unrank(index: Long): List<Int> {
            var rank = index
            var start = 0
            var remaining = pick
            var hits = List(conditions.size) { 0 }
            var sum = 0
            var lastNumber = Int.MIN_VALUE
            var streak = 0
            var consecutiveSatisfied = false
            val result = ArrayList<Int>(pick)
            while (remaining > 0) {
                var selected = -1
                for (candidate in start..pool.size - remaining) {
                    val number = pool[candidate]
                    val nextHits = hits.mapIndexed { index, hit -> hit + if (number in conditions[index].numbers) 1 else 0 }
                    // A run grows only when the number directly follows the previous pick. Any gap
                    // resets it to 1.
                    val nextStreak = if (lastNumber != Int.MIN_VALUE && number == lastNumber + 1) streak + 1 else 1
                    val nextConsecutiveSatisfied = consecutiveSatisfied || nextStreak >= filters.consecutiveMinimum
                    val block = visit(candidate + 1, remaining - 1, nextHits, sum + number, number, nextStreak, nextConsecutiveSatisfied)
                    if (rank < block) {
                        selected = candidate
                        result += number
                        remaining -= 1
                        start = candidate + 1
                        hits = nextHits
                        sum += number
                        lastNumber = number
                        streak = nextStreak
                        consecutiveSatisfied = nextConsecutiveSatisfied
                        break
                    }
                    rank -= block
                }
                if (selected < 0) throw IllegalStateException("constrained combination index out of range")
            }
            return result
        }

        /**
         * Counts valid completions from pool position start with remaining numbers still to pick.
         * It is memoized on every state field, because sum, last number and run all affect which
         * completions are valid.
         */
        private fun visit(start: Int, remaining: Int, hits: List<Int>, sum: Int, lastNumber: Int, streak: Int, consecutiveSatisfied: Boolean): Long {
            if (remaining < 0 || pool.size - start < remaining) return 0
            val key = ShapeStateKey(start, remaining, hits, sum, lastNumber, streak, consecutiveSatisfied)
            memo[key]?.let { return it }
            if (!sumCanStillMatch(start, remaining, sum)) return 0
            if (!canStillMatch(hits, conditions)) return 0
            val result = if (remaining == 0) {
                // The run requirement is checked only when consecutiveMinimum is 2 or more, since
                // any single pick already forms a run of 1.
                if (matchesConditions(hits, conditions) && sumMatches(sum) && (filters.consecutiveMinimum < 2 || consecutiveSatisfied)) 1L else 0L
            } else if (start > pool.size - remaining) 0L else {
                var total = 0L
                for (candidate in start..pool.size - remaining) {
                    val number = pool[candidate]
                    val nextHits = hits.mapIndexed { index, hit -> hit + if (number in conditions[index].numbers) 1 else 0 }
                    val nextStreak = if (lastNumber != Int.MIN_VALUE && number == lastNumber + 1) streak + 1 else 1
                    total = checkedAdd(total, visit(candidate + 1, remaining - 1, nextHits, sum + number, number, nextStreak, consecutiveSatisfied || nextStreak >= filters.consecutiveMinimum))
                }
                total
            }
            memo[key] = result
            return result
        }

        // The pool is ascending, so the smallest and largest reachable sums bound the final sum.
        private fun sumCanStillMatch(start: Int, remaining: Int, sum: Int): Boolean {
            // Example: pool 1..80, start 0, remaining 2, sum 0 gives a minimum of 1 + 2 = 3 and a
            // maximum of 80 + 79 = 159. The branch is pruned when that range misses the filter
            // bounds.
            if (filters.sumMinimum == null && filters.sumMaximum == null) return true
            var maximum = sum
            var minimum = sum
            for (offset in 0 until remaining) {
                minimum += pool[start + offset]
                maximum += pool[pool.size - 1 - offset]
            }
            return (filters.sumMinimum == null || maximum >= filters.sumMinimum) && (filters.sumMaximum == null || minimum <= filters.sumMaximum)
        }

        private fun sumMatches(sum: Int): Boolean =
            (filters.sumMinimum == null || sum >= filters.sumMinimum) && (filters.sumMaximum == null || sum <= filters.sumMaximum)
    }

    /**
     * Mirrors the visit parameters in order, so equal keys mean identical remaining subproblems.
     */
    private data class ShapeStateKey(
        val start: Int,
        val remaining: Int,
        val hits: List<Int>,
        val sum: Int,
        val last: Int,
        val run: Int,
        val reached: Boolean
    )

    /**
     * The picked count and per-condition hit totals form the dynamic program state in
     * conditionalCount.
     */
    private data class HitState(val picked: Int, val hits: List<Int>)
    /**
     * Cache key for unrankConditional: suffix start position, picks still needed, and hits so far.
     */
    private data class Suffix(val start: Int, val pick: Int, val hits: List<Int>)
    /**
     * One membership vector over the conditions, with how many pool numbers share it.
     */
    private data class MembershipGroup(val membership: List<Int>, val size: Int)
}
