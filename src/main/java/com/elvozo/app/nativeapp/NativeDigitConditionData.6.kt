/*
 * Decides whether a list of digits meets a repeat condition series (CF_ codes) or a consecutive
 * condition series (LF_ codes). Advanced settings can narrow the test with 1-based positions,
 * target values and allowed frequency counts. The advanced matchers first derive a count and check
 * it against the frequencies, then apply shape tests specific to each series. Footprint strings
 * reduce the digit multiplicities to text, so shapes are compared as strings.
 */
package com.elvozo.app.nativeapp

object NativeDigitConditionData {

    private fun repeatMatchesAdvanced(digits: List<Int>, series: String, advanced: NativeDigitAdvancedSettings): Boolean {
        // Positions are stored 1-based, so they are converted to 0-based indexes and any that fall
        // outside the digits are dropped. As a result, positions.size can be smaller than the
        // number of positions configured.
        val positions = advanced.positions.sorted().map { it - 1 }.filter { it in digits.indices }
        val values = advanced.values
        val counts = digits.groupingBy { it }.eachCount()
        val positionValues = positions.map { digits[it] }
        val positionCounts = positionValues.groupingBy { it }.eachCount()
        // With three or more positions the repeat count only looks at the chosen positions
        val pool = if (positions.size >= 3) positionValues else digits
        val poolCounts = pool.groupingBy { it }.eachCount()
        val totalRepeats = when {
            // When target values are set, the total counts the digits that equal any target,
            // whatever the series. Otherwise it is derived from the two-element groups of the
            // pool, or from the number of distinct repeated digits.
            values.isNotEmpty() -> digits.count { it in values }
            series == "CF_NO" -> combinations(pool, 2).count { pair -> pair[0] != pair[1] }
            series in setOf("CF_02", "CF_03", "CF_YS") -> combinations(pool, 2).count { pair -> pair[0] == pair[1] }
            else -> poolCounts.count { (_, count) -> count > 1 }
        }
        if (advanced.frequencies.isNotEmpty()) {
            // For CF_YS with no targets and no positions, matching the frequency alone decides the
            // result.
            if (series == "CF_YS" && values.isEmpty() && positions.isEmpty()) return totalRepeats in advanced.frequencies
            if (totalRepeats !in advanced.frequencies) return false
        }

        // Two selected positions must hold equal digits. CF_02 also needs the whole footprint to
        // be "12": for example, [4,4,7] gives counts {4:2,7:1}, which makes "12".
        if (positions.size == 2 && series in setOf("CF_YS", "CF_02")) {
            val repeatedPair = positionValues[0] == positionValues[1]
            val pairPatternOk = series == "CF_YS" || counts.footprint() == "12"
            val targetOk = values.isEmpty() || positionValues.any { it in values }
            return repeatedPair && pairPatternOk && targetOk
        }

        return when (series) {
            "CF_NO" -> when {
                // A footprint of "111" requires exactly three distinct digits, each appearing
                // once.
                positions.isEmpty() -> if (values.isEmpty()) counts.footprint() == "111" else values.targetPresentAndUnique(counts)
                positions.size <= 2 -> {
                    // This is true when some selected position holds a digit that appears only
                    // once in the whole list.
                    if (values.isEmpty()) positions.any { position -> counts[digits[position]] == 1 }
                    else if (values.any { target -> (counts[target] ?: 0) > 1 }) false
                    else positionValues.any { it in values }
                }
                else -> positionCounts.size == positionValues.size && (values.isEmpty() || positionValues.any { it in values })
            }
            "CF_YS" -> when {
                positions.isEmpty() -> values.repeatedTarget(counts)
                positions.size <= 2 -> positions.any { position ->
                    (counts[digits[position]] ?: 0) > 1 && (values.isEmpty() || digits[position] in values)
                }
                else -> values.repeatedTarget(positionCounts)
            }
            "CF_02", "CF_03" -> {
                // The last two characters "02" give 2, and "03" gives 3.
                val repeatSize = if (series.takeLast(2).toInt() == 2) 2 else 3
                // "12" means one pair plus a single digit, and "3" means a single digit counted
                // three times.
                val allowedFootprint = if (repeatSize == 2) "12" else "3"
                when {
                    positions.isEmpty() -> counts.footprint() == allowedFootprint && values.repeatedTarget(counts)
                    positions.size <= 2 -> positions.any { position ->
                        counts[digits[position]] == repeatSize && (values.isEmpty() || digits[position] in values)
                    }
                    else -> positionCounts.footprint() == allowedFootprint && values.repeatedTarget(positionCounts)
                }
            }
            else -> repeatMatches(digits, series, values)
        }
    }

    /**
     * At least one target must appear, and no target may appear more than once.
     */
    private fun Set<Int>.targetPresentAndUnique(counts: Map<Int, Int>): Boolean =
        isNotEmpty() && any { it in counts } && all { (counts[it] ?: 0) <= 1 }

    /**
     * With no targets, any repeated digit is enough. Otherwise, some target must itself repeat.
     */
    private fun Set<Int>.repeatedTarget(counts: Map<Int, Int>): Boolean =
        if (isEmpty()) counts.any { (_, count) -> count > 1 } else any { (counts[it] ?: 0) > 1 }

    // Sorted occurrence counts joined, e.g. "12" for one pair plus a single digit
    private fun Map<Int, Int>.footprint(): String = values.sorted().joinToString("")

    /**
     * Run sizes are compared as exact lists, so order matters: LF_23 matches only [3, 2].
     */
    private fun consecutiveMatches(values: List<Int>, series: String, requiredValues: Set<Int> = emptySet()): Boolean {
        if (series == "LF_NO") return noConsecutiveMatches(values, requiredValues)
        val adjacentSizes = consecutiveRunSizes(values)
        val matches = when (series) {
            "LF_02" -> adjacentSizes == listOf(2)
            "LF_03" -> adjacentSizes == listOf(3)
            "LF_04" -> adjacentSizes == listOf(4)
            "LF_05" -> adjacentSizes == listOf(5)
            "LF_22" -> adjacentSizes == listOf(2, 2)
            "LF_23" -> adjacentSizes == listOf(3, 2)
            "LF_YS" -> adjacentSizes.isNotEmpty()
            else -> false
        }
        // With required values, some group of patternLength values must contain a required value
        // and match the series on its own. The recursive call passes no requirements, so it never
        // recurses again. LF_05 and LF_23 fall to the default length of 5.
        if (matches && requiredValues.isNotEmpty()) {
            val patternLength = when (series) {
                "LF_02" -> 2
                "LF_03" -> 3
                "LF_04" -> 4
                "LF_22" -> 4
                "LF_YS" -> 2
                else -> 5
            }
            return combinations(values, patternLength).any { pattern ->
                pattern.any { it in requiredValues } && consecutiveMatches(pattern, series)
            }
        }
        return matches
    }

    private fun consecutiveMatchesAdvanced(
        digits: List<Int>,
        series: String,
        advanced: NativeDigitAdvancedSettings,
    ): Boolean {
        val positions = advanced.positions.sorted().map { it - 1 }.filter { it in digits.indices }
        val values = advanced.values
        if (series == "LF_NO") {
            val groups = anchorPairGroups(digits.size, positions)
            // A group counts when its two digits differ in parity, are not cyclicAdjacent and, if
            // targets exist, include one of them.
            val antiRepeatCount = groups.count { group ->
                val pair = group.map { digits[it] }
                (pair[0] % 2 != pair[1] % 2) &&
                    !cyclicAdjacent(pair[0], pair[1]) &&
                    (values.isEmpty() || pair.any { it in values })
            }
            // Targets given without positions must appear somewhere in the digits.
            if (values.isNotEmpty() && positions.isEmpty() && digits.none { it in values }) return false
            // When frequencies are set, they decide the result, and the adjacency rejection below
            // is skipped.
            if (advanced.frequencies.isNotEmpty()) return antiRepeatCount in advanced.frequencies
            if (values.isEmpty() && (positions.isEmpty() || positions.size > 2) &&
                groups.any { group -> cyclicAdjacent(digits[group[0]], digits[group[1]]) }
            ) return false
            return antiRepeatCount > 0
        }
        // Target values are cleared from the settings copy, so they do not influence this
        // occurrence count.
        val count = occurrence(digits.joinToString(""), NativeDigitCondition("LF", series, series), advanced.copy(values = emptySet()))
        return when {
            advanced.frequencies.isNotEmpty() -> count in advanced.frequencies
            else -> count > 0
        }
    }

    private fun noConsecutiveMatches(values: List<Int>, requiredValues: Set<Int>): Boolean {
        val pairs = combinations(values, 2)
        // Fewer than two values yields no pairs, so the result is false.
        if (pairs.isEmpty()) return false
        // Without required values, any cyclically adjacent pair rejects the whole list.
        if (requiredValues.isEmpty() && pairs.any { cyclicAdjacent(it[0], it[1]) }) return false
        return noConsecutiveOccurrence(values, requiredValues) > 0
    }

}
