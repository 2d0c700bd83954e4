/*
 * Counts how many pick-sized combinations of the ten candidates remain once the killed numbers are
 * removed, for a game found by its key, and prices each combination at two units.
 */
package com.elvozo.app.nativeapp

object NativeShrinkData {
    const val CANDIDATE_COUNT = 10

    const val UNIT_COST = 2L

    val games = listOf(
        NativeShrinkGame("fc3d", "福彩3D", 3),
        NativeShrinkGame("ssq", "双色球", 6),
        NativeShrinkGame("kl8", "快乐8", 10),
        NativeShrinkGame("pl3", "排列3", 3),
        NativeShrinkGame("pl5", "排列5", 5),
        NativeShrinkGame("dlt", "大乐透", 5),
    )

    fun calculate(gameKey: String, killed: Set<Int>): NativeShrinkResult {
        val game = games.firstOrNull { it.key == gameKey }
            ?: throw IllegalArgumentException("unknown shrink game: $gameKey")
        require(killed.all { it in 1..10 }) { "shrink number must be between 1 and 10" }
        val normalizedKilled = killed.toSortedSet()
        // For example, ssq picks 6, so killing {1,2} gives C(8,6)=28 combinations at a cost of 56.
        // When fewer candidates than pick remain, the count is 0.
        val remaining = combinationCount(CANDIDATE_COUNT - normalizedKilled.size, game.pick)
        return NativeShrinkResult(
            game = game,
            candidateCount = CANDIDATE_COUNT,
            killed = normalizedKilled,
            remaining = remaining,
            cost = remaining * UNIT_COST,
        )
    }

    fun combinationCount(total: Int, selected: Int): Long {
        if (total < 0 || selected < 0 || selected > total) return 0L
        val limit = minOf(selected, total - selected)
        var result = 1L
        for (index in 1..limit) {
            // After each step, result equals C(total-limit+index, index), so the division is
            // exact. Limit uses C(n,k)=C(n,n-k) to loop fewer times.
            result = result * (total - limit + index) / index
        }
        return result
    }
}
