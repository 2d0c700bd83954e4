/*
 * Checks whether a list of digits fits a repeat pattern named by a series code such as CF_03,
 * CF_22, CF_NO or CF_YS. repeatRuleMatches applies the advanced settings (1-based positions,
 * target values and allowed frequencies) and relies on repeatMatches for the basic shape test.
 */
package com.elvozo.app.nativeapp

object NativeDigitConditionData {
    private fun repeatMatches(values: List<Int>, series: String, targets: Set<Int> = emptySet()): Boolean {
        // Counts per value, largest first; for example [3,3,5,1] gives [2,1,1].
        val counts = values.groupingBy { it }.eachCount().values.sortedDescending()
        // For CF_02 to CF_05, the last two characters give the required top count, and every other
        // value must occur once.
        val matched = when (series) {
            "CF_02", "CF_03", "CF_04", "CF_05" -> counts.firstOrNull() == series.takeLast(2).toInt() && counts.drop(1).all { it == 1 }
            "CF_22" -> counts.getOrNull(0) == 2 && counts.getOrNull(1) == 2 && counts.drop(2).all { it == 1 }
            "CF_23" -> counts.getOrNull(0) == 3 && counts.getOrNull(1) == 2
            "CF_NO" -> counts.firstOrNull() == 1
            "CF_YS" -> (counts.firstOrNull() ?: 0) >= 2
            else -> false
        }
        // Without targets, the count shape alone decides.
        if (!matched || targets.isEmpty()) return matched
        val grouped = values.groupingBy { it }.eachCount()
        // Otherwise at least one target must carry the repeat; CF_NO also rejects any target that
        // occurs more than once.
        return when (series) {
            "CF_22" -> targets.any { grouped[it] == 2 }
            "CF_23" -> targets.any { grouped[it] == 2 || grouped[it] == 3 }
            "CF_NO" -> targets.any { grouped[it] == 1 } && targets.all { (grouped[it] ?: 0) <= 1 }
            "CF_YS" -> targets.any { (grouped[it] ?: 0) >= 2 }
            else -> targets.any { (grouped[it] ?: 0) == series.takeLast(2).toInt() }
        }
    }

    private fun repeatRuleMatches(digits: List<Int>, series: String, advanced: NativeDigitAdvancedSettings): Boolean {
        // Positions are 1-based, so they become indexes here, and out-of-range ones are dropped.
        val positions = advanced.positions.sorted().map { it - 1 }.filter { it in digits.indices }
        val targets = advanced.values
        val grouped = digits.groupingBy { it }.eachCount()
        if (advanced.frequencies.isNotEmpty()) {
            // Count the eligible index groups that satisfy the series and compare against the allowed frequencies
            val pick = when (series) {
                "CF_22" -> 4
                "CF_23" -> 5
                "CF_02", "CF_NO", "CF_YS" -> 2
                else -> series.takeLast(2).toIntOrNull() ?: digits.size
            }
            val matches = eligibleIndexGroups(digits.size, pick, positions, "generic").count { indexes ->
                val picked = indexes.map { digits[it] }
                // A group that holds none of the target values never counts.
                if (targets.isNotEmpty() && picked.none { it in targets }) return@count false
                when (series) {
                    "CF_02", "CF_YS" -> picked[0] == picked[1]
                    "CF_NO" -> picked[0] != picked[1]
                    else -> repeatMatches(picked, series, targets)
                }
            }
            // frequencies lists the accepted numbers of matching groups, not digit counts.
            return matches in advanced.frequencies
        }
        // With three or more positions, only the digits at those positions are tested.
        if (positions.size >= 3) return repeatMatches(positions.map { digits[it] }, series, targets)
        if (series == "CF_NO") {
            if (positions.isEmpty() && targets.isEmpty()) return repeatMatches(digits, series)
            if (targets.isNotEmpty()) {
                val active = targets.filter { it in grouped }
                // At least one target must occur, and every target that occurs must occur exactly
                // once.
                if (active.isEmpty() || active.any { grouped[it] != 1 }) return false
                return positions.isEmpty() || positions.any { digits[it] in targets }
            }
            return positions.all { grouped[digits[it]] == 1 }
        }
        if (series in setOf("CF_02", "CF_03") && positions.isNotEmpty()) {
            val expected = series.takeLast(2).toInt()
            val sources = grouped.filter { it.value == expected }.keys.filter { targets.isEmpty() || it in targets }
            // For example, CF_02 on [1,1,3] with position 1 checks index 0, whose digit 1 occurs
            // twice, so it matches.
            return sources.isNotEmpty() && positions.any { digits[it] in sources }
        }
        if (!repeatMatches(digits, series, targets)) return false
        if (positions.isEmpty()) return true
        val repeated = grouped.filter { (value, count) ->
            when (series) {
                "CF_22" -> count == 2
                "CF_23", "CF_YS" -> count >= 2
                else -> count == (series.takeLast(2).toIntOrNull() ?: -1)
            } && (targets.isEmpty() || value in targets)
        }.keys
        // At least one selected position must hold a repeated value that passes the target filter.
        return positions.any { digits[it] in repeated }
    }

}
