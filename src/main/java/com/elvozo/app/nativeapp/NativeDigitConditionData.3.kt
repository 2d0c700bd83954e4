/*
 * Counts how many ways a digit string satisfies a condition, picking the rule by the condition's
 * form and then by its series. The number is first parsed into digits, and the chosen positions
 * are turned into sorted zero-based indices inside the number. Most branches then build groups of
 * indices, through sourceGroups or combinations, and read each group's digits. A group counts when
 * its digits pass includesTarget against advanced.values and also pass the series test. Other
 * branches count single digits, delegate to the category and ratio helpers, or turn one matches
 * check into 0 or 1.
 */
package com.elvozo.app.nativeapp

// This file holds one section of the NativeDigitConditionData object: the occurrence
// counting for digit conditions, which checks a number's digits against a condition's form
// and series. The remaining members of the object are in other sections.
// Members used here that are declared in other sections:
//   private fun rulePattern(expression: String): Regex
//   fun matches(number: String, condition: NativeDigitCondition, advanced: NativeDigitAdvancedSettings): Boolean
//   fun includesTarget(set: Set<Int>, list: List<Int>): Boolean
//   fun sourceGroups(list: List<Int>, list1: List<Int>, size: Int, mode: String = ...): List<List<Int>>
//   fun categoryOccurrence(set: Set<Int>, list: List<Int>, list1: List<Int>, predicate: (Int) -> Boolean): Int
//   fun ratioOccurrence(condition: NativeDigitCondition, list: List<Int>, list1: List<Int>, set: Set<Int>, label: String, predicate: (Int) -> Boolean): Int
//   private fun combinations(values: List<Int>, size: Int): List<List<Int>>
//   anchorPairGroups(size, list1), consecutiveMatches(list, series, ...)
//   cyclicAdjacent(a, b), orderMatches(list, series), repeatMatches(list, series, set)
object NativeDigitConditionData {
    /**
     * Returns a count, not a yes or no: the number of digits, groups or patterns that fit, with 0
     * for unreadable input or unknown forms and series.
     */
    fun occurrence(number: String, condition: NativeDigitCondition, advanced: NativeDigitAdvancedSettings): Int {
        // The return inside the lambda leaves occurrence itself, so one non-digit character such
        // as in "12a4" makes the whole result 0.
        val digits = number.map { it.digitToIntOrNull() ?: return 0 }
        if (digits.isEmpty()) return 0
        if (condition.form == "LF") {
            // LF conditions go to NativeDigitDesktopRules with the raw digits, series and
            // settings, so the position handling below never applies to them.
            return NativeDigitDesktopRules(digits, condition.series, advanced).consecutiveOccurrence()
        }
        // Positions are one-based and may be unordered or out of range, so for a five-digit number
        // {3, 1, 9} becomes [1, 3, 9], then [0, 2, 8], then [0, 2].
        val positions = advanced.positions.sorted().map { it - 1 }.filter { it in digits.indices }
        val target = advanced.values
        return when (condition.form) {
            "CF" -> if (target.isNotEmpty()) {
                // With target values set, CF just counts matching digits anywhere and ignores
                // positions: "11235" with {1, 5} gives 3.
                digits.count(target::contains)
            } else {
                // The group size comes from the series: fixed codes map to 2, 4 or 5, and others
                // use their last two characters, so "CF_03" gives 3, while a non-numeric tail uses
                // the whole number's length.
                val size = when (condition.series) {
                    "CF_02", "CF_NO", "CF_YS" -> 2
                    "CF_22", "CF_23" -> if (condition.series == "CF_22") 4 else 5
                    else -> condition.series.takeLast(2).toIntOrNull() ?: digits.size
                }
                sourceGroups(digits, positions, size).count { group ->
                    val values = group.map(digits::get)
                    // The three two-digit series compare the pair directly, and every other series
                    // is passed to repeatMatches together with the target.
                    includesTarget(target, values) && when (condition.series) {
                        "CF_02", "CF_YS" -> values[0] == values[1]
                        "CF_NO" -> values[0] != values[1]
                        else -> repeatMatches(values, condition.series, target)
                    }
                }
            }
            "DM" -> (positions.ifEmpty { digits.indices.toList() }.map(digits::get)).count(target::contains)
            "DS" -> when (condition.series) {
                "DS_ODDN" -> categoryOccurrence(target, positions, digits) { it % 2 == 1 }
                "DS_EVEN" -> categoryOccurrence(target, positions, digits) { it % 2 == 0 }
                else -> ratioOccurrence(condition, digits, positions, target, "DS") { it % 2 == 1 }
            }
            "DX" -> when (condition.series) {
                "DX_Da" -> categoryOccurrence(target, positions, digits) { it >= 5 }
                "DX_Xi" -> categoryOccurrence(target, positions, digits) { it < 5 }
                "DX_DanD", "DX_DanX", "DX_DanZ", "DX_MAX", "DX_MIN" -> {
                    // These series are judged on the whole number by matches, with values cleared
                    // so the target cannot filter them out; the result is 0 or 1.
                    if (matches(number, condition, advanced.copy(values = emptySet()))) 1 else 0
                }
                else -> {
                    // The ratio is always computed but only returned when the series has the
                    // digit-D-digit-X shape, such as "DX_2D3X"; any other series counts
                    // three-digit groups with orderMatches.
                    val ratio = ratioOccurrence(condition, digits, positions, target, "DX") { it >= 5 }
                    if (rulePattern("DX_\\dD\\dX").matches(condition.series)) {
                        ratio
                    } else {
                        sourceGroups(digits, positions, 3).count { group ->
                            val values = group.map(digits::get)
                            orderMatches(values, condition.series) && includesTarget(target, values)
                        }
                    }
                }
            }
            "HH" -> {
                // A series that does not fit the pattern gives 0. For "HH_2D1O" it yields bigCount
                // 2, wantBig true, oddCount 1 and wantOdd true, so groups of three are read.
                val match = rulePattern("HH_(\\d)([DX])(\\d)([OE])").matchEntire(condition.series) ?: return 0
                val bigCount = match.groupValues[1].toInt()
                val wantBig = match.groupValues[2] == "D"
                val oddCount = match.groupValues[3].toInt()
                val wantOdd = match.groupValues[4] == "O"
                sourceGroups(digits, positions, bigCount + oddCount).count { group ->
                    val values = group.map(digits::get)
                    // Both tests use "at least", and one digit may serve both, so [7, 5, 2] passes
                    // "HH_2D1O": two digits are 5 or more and two are odd.
                    values.count { (it >= 5) == wantBig } >= bigCount &&
                        values.count { (it % 2 == 1) == wantOdd } >= oddCount &&
                        includesTarget(target, values)
                }
            }
            "HW", "HZ", "KD" -> {
                // Only a series that is a whole number, optionally after a leading "R", gives a
                // group size, so "R3" gives 3 and anything else returns 0.
                val size = condition.series.removePrefix("R").toIntOrNull() ?: return 0
                sourceGroups(digits, positions, size).count { group ->
                    val values = group.map(digits::get)
                    // For the digits [4, 9, 7], HZ gives the sum 20, HW its last digit 0, and KD
                    // the span 9 minus 4, which is 5.
                    val value = when (condition.form) {
                        "HZ" -> values.sum()
                        "HW" -> values.sum() % 10
                        else -> values.maxOrNull()!! - values.minOrNull()!!
                    }
                    value in target
                }
            }
            "YX" -> {
                val groups: List<List<Int>> = when (condition.series) {
                    "YX_MM", "YX_WW" -> if (digits.size == 5) listOf(digits.indices.toList()) else emptyList()
                    "YX_SX", "YX_XX" -> when (positions.size) {
                        // With no chosen positions, a three-digit number is tested in pairs and
                        // longer numbers in triples, each kept in index order.
                        0 -> combinations(digits.indices.toList(), if (digits.size == 3) 2 else 3)
                        // A single position leads every pair, so position 1 in a four-digit number
                        // gives [1, 0], [1, 2] and [1, 3]; the SX and XX order tests then compare
                        // from that anchor.
                        1 -> digits.indices.filter { it != positions[0] }.map { listOf(positions[0], it) }
                        2 -> listOf(positions)
                        3 -> combinations(positions, 2)
                        // Five or more chosen positions give no groups, so the count is 0.
                        4 -> combinations(positions, 3)
                        else -> emptyList()
                    }
                    else -> {
                        // AO and TU need three digits, FN and NN four, and any other series in
                        // this branch five.
                        val size = when (condition.series) {
                            "YX_AO", "YX_TU" -> 3
                            "YX_FN", "YX_NN" -> 4
                            else -> 5
                        }
                        val allGroups = combinations(digits.indices.toList(), size)
                        when {
                            positions.isEmpty() -> allGroups
                            // When at least as many positions as the group size are chosen, groups
                            // are drawn only from those positions.
                            positions.size >= size -> combinations(positions, size)
                            // Keep only the groups that begin with the chosen positions in order.
                            else -> allGroups.filter { group ->
                                positions.withIndex().all { (index, position) -> group.getOrNull(index) == position }
                            }
                        }
                    }
                }
                // AO needs a middle digit lower than both neighbours and TU a higher one; FN, NN,
                // WW and MM extend that zigzag to four or five digits, while SX and XX need
                // strictly rising or falling digits, so equal neighbours never match.
                groups.count { group ->
                    val values = group.map(digits::get)
                    includesTarget(target, values) && when (condition.series) {
                        "YX_AO" -> values[0] > values[1] && values[1] < values[2]
                        "YX_TU" -> values[0] < values[1] && values[1] > values[2]
                        "YX_FN" -> values[0] > values[1] && values[1] < values[2] && values[2] > values[3]
                        "YX_NN" -> values[0] < values[1] && values[1] > values[2] && values[2] < values[3]
                        "YX_WW" -> values[0] > values[1] && values[1] < values[2] &&
                            values[2] > values[3] && values[3] < values[4]
                        "YX_MM" -> values[0] < values[1] && values[1] > values[2] &&
                            values[2] < values[3] && values[3] > values[4]
                        "YX_SX" -> values.zipWithNext().all { (left, right) -> left < right }
                        "YX_XX" -> values.zipWithNext().all { (left, right) -> left > right }
                        else -> false
                    }
                }
            }
            "LF" -> {
                val size = when (condition.series) {
                    "LF_NO", "LF_YS", "LF_02" -> 2
                    "LF_04", "LF_22" -> 4
                    "LF_03" -> 3
                    else -> 5
                }
                val groups = if (digits.size == 3 && positions.size == 2 && condition.series in setOf("LF_YS", "LF_02")) {
                    anchorPairGroups(digits.size, positions)
                } else {
                    sourceGroups(digits, positions, size, if (size == 2 && positions.size <= 2) "anchor-any" else "generic")
                }
                groups.count { group ->
                val values = group.map(digits::get)
                includesTarget(target, values) && if (condition.series == "LF_NO") {
                    values.size == 2 && values[0] % 2 != values[1] % 2 && !cyclicAdjacent(values[0], values[1])
                } else consecutiveMatches(values, condition.series)
                }.let { count ->
                    if (condition.series == "LF_02" && digits.size == 3 && positions.size == 2 &&
                        !matches(number, condition, NativeDigitAdvancedSettings())
                    ) 0 else count
                }
            }
            else -> 0
        }
    }

}
