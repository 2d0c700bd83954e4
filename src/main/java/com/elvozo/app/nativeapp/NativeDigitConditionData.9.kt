/*
 * Provides private predicates that test a list of digits against coded series strings, plus
 * helpers that build the index groups such tests run over. Each predicate parses its series,
 * either with a regex or by matching it against fixed codes, and enumerates subsets through
 * `combinations`. It returns true as soon as one subset fits. Nothing is stored between calls, so
 * the functions can be called in any order.
 */
package com.elvozo.app.nativeapp

object NativeDigitConditionData {
    private fun mixedMatches(digits: List<Int>, series: String): Boolean {
        val match = rulePattern("^HH_(\\d)(D|X)(\\d)(O|E)$").matchEntire(series) ?: return false
        val high = match.groupValues[1].toInt(); val huge = match.groupValues[2] == "D"
        val odd = match.groupValues[3].toInt(); val odds = match.groupValues[4] == "O"
        // Both counts are lower bounds: digits [7,2,5,3] with "HH_2D1O" give two digits ≥5 and
        // three odd digits, so the result is true.
        return digits.count { (it >= 5) == huge } >= high && digits.count { (it % 2 == 1) == odds } >= odd
    }

    private fun anchorPairGroups(slots: Int, anchors: List<Int>): List<List<Int>> {
        val pairs = combinations((0 until slots).toList(), 2)
        if (anchors.isEmpty()) return pairs
        if (anchors.size == 1) return pairs.filter { anchors.first() in it }
        // Two anchors and exactly three slots give the anchor pair alone. With three or more
        // anchors, only pairs drawn from the anchors are returned.
        if (anchors.size == 2 && (slots - anchors.size) == 1) return listOf(anchors)
        if (anchors.size == 2) return pairs.filter { pair -> pair.any { it in anchors } }
        return combinations(anchors, 2)
    }

    private fun rangeMatches(
        digits: List<Int>,
        form: String,
        series: String,
        targets: Set<Int>,
    ): Boolean {
        // "R3" yields 3, and a non-numeric suffix fails. A size larger than the digit count makes
        // `combinations` empty, so `any` is false.
        val size = series.removePrefix("R").toIntOrNull() ?: return false
        if (targets.isEmpty()) return false
        return combinations(digits, size).any { values ->
            when (form) {
                "HZ" -> values.sum() in targets
                "HW" -> values.sum() % 10 in targets
                "KD" -> (values.maxOrNull()!! - values.minOrNull()!!) in targets
                else -> false
            }
        }
    }

    private fun shapeMatches(digits: List<Int>, series: String): Boolean {
        val size = when (series) {
            "YX_WW", "YX_MM" -> 5
            "YX_FN", "YX_NN" -> 4
            "YX_TU", "YX_AO" -> 3
            "YX_XX", "YX_SX" -> if (digits.size < 4) 2 else 3
            else -> return false
        }
        // `combinations` keeps the input order, so each candidate is an ordered subsequence of the
        // digits, not a rearrangement.
        return combinations(digits, size).any { values ->
            when (series) {
                "YX_TU" -> values[1] > values[0] && values[1] > values[2]
                "YX_AO" -> values[1] < values[0] && values[1] < values[2]
                "YX_XX" -> values.zipWithNext().all { it.first > it.second }
                "YX_SX" -> values.zipWithNext().all { it.first < it.second }
                "YX_NN" -> values[0] < values[1] && values[1] > values[2] && values[2] < values[3]
                "YX_FN" -> values[0] > values[1] && values[1] < values[2] && values[2] > values[3]
                "YX_WW" -> values[0] > values[1] && values[1] < values[2] && values[2] > values[3] && values[3] < values[4]
                "YX_MM" -> values[0] < values[1] && values[1] > values[2] && values[2] < values[3] && values[3] > values[4]
                else -> false
            }
        }
    }

    // Counts the position groups (1-based positions from the settings) whose digits form the shape,
    // then checks that count against the allowed frequencies.
    private fun irregularMatches(digits: List<Int>, series: String, advanced: NativeDigitAdvancedSettings): Boolean {
        // Converts the 1-based positions to indices and drops any that fall outside the digits.
        val positions = advanced.positions.sorted().map { it - 1 }.filter { it in digits.indices }
        val groups = when (series) {
            "YX_SX", "YX_XX" -> when (positions.size) {
                0 -> combinations(digits.indices.toList(), 2)
                // The anchor index always comes first, so for anchor index 2 and index 0 the
                // values read as [d2, d0] rather than in digit order.
                1 -> digits.indices.filterNot { it == positions[0] }.map { listOf(positions[0], it) }
                2 -> listOf(positions)
                else -> combinations(positions, 2)
            }
            else -> listOf(digits.indices.toList())
        }.count { group ->
            val values = group.map { digits[it] }
            val shaped = when (series) {
                "YX_TU" -> values.size >= 3 && values[1] > values[0] && values[1] > values[2]
                "YX_AO" -> values.size >= 3 && values[1] < values[0] && values[1] < values[2]
                "YX_XX" -> values.zipWithNext().all { it.first > it.second }
                "YX_SX" -> values.zipWithNext().all { it.first < it.second }
                else -> false
            }
            shaped && (advanced.values.isEmpty() || values.any { it in advanced.values })
        }
        // With no frequencies set, one shaped group is enough. Otherwise the exact count must be
        // listed.
        return if (advanced.frequencies.isEmpty()) groups > 0 else groups in advanced.frequencies
    }

    private fun ratioMatch(
        digits: List<Int>,
        series: String,
        form: String,
        predicate: (Int) -> Boolean,
    ): Boolean {
        // `form` is inserted into the pattern unescaped, and the trailing X or S is accepted but
        // ignored. For "<form>_2D1S", every 3-digit subset is tried for exactly two digits that
        // pass `predicate`.
        val match = rulePattern("^${form}_(\\d)D(\\d)[XS]$").matchEntire(series) ?: return false
        val high = match.groupValues[1].toInt(); val low = match.groupValues[2].toInt()
        return combinations(digits, high + low).any { values -> values.count(predicate) == high }
    }

    private fun combinations(values: List<Int>, size: Int): List<List<Int>> {
        // A size of zero returns an empty list rather than one empty combination.
        if (size <= 0 || size > values.size) return emptyList()
        val result = mutableListOf<List<Int>>()
        val current = mutableListOf<Int>()
        fun visit(start: Int) {
            if (current.size == size) {
                result += current.toList()
                return
            }
            // The upper bound leaves enough elements for the picks still needed: with 4 values,
            // size 2 and nothing picked, start runs 0..2.
            for (index in start..(values.size - (size - current.size))) {
                current += values[index]
                visit(index + 1)
                // Backtracks so `current` can be reused for the next branch.
                current.removeAt(current.lastIndex)
            }
        }
        visit(0)
        return result
    }

    private fun eligibleIndexGroups(slots: Int, size: Int, positions: List<Int>, policy: String): List<List<Int>> {
        val allGroups = combinations((0 until slots).toList(), size)
        if (positions.isEmpty()) return allGroups
        if (policy == "anchor-any") return allGroups.filter { group -> group.any { it in positions } }
        // If there are fewer positions than the group size, the groups must contain every
        // position. Otherwise the groups are built from the positions alone, and a count equal to
        // `size` gives a single group.
        if (positions.size < size) return allGroups.filter { group -> positions.all { it in group } }
        return combinations(positions, size)
    }

    // Sizes (largest first) of the runs of digits that follow each other modulo 10; single digits are not counted.
    private fun consecutiveRunSizes(values: List<Int>): List<Int> {
        // The set merges duplicate digits, so repeats never lengthen a run.
        val remaining = values.toMutableSet(); val runs = mutableListOf<Int>()
        while (remaining.isNotEmpty()) {
            var size = 0
            val queue = ArrayDeque(listOf(remaining.first())).also { remaining.remove(it.first()) }
            while (queue.isNotEmpty()) {
                val current = queue.removeFirst(); size += 1
                // Adding 9 before the modulo gives the lower neighbour without going negative. For
                // {9,0,1,5} this gives one run of 3, and 5 is dropped.
                listOf((current + 9) % 10, (current + 1) % 10).forEach { remaining.remove(it).also { existed -> if (existed) queue += it } }
            }
            if (size >= 2) runs += size
        }
        return runs.sortedDescending()
    }

}
