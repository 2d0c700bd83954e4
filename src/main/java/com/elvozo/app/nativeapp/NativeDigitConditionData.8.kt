/*
 * Matches digit lists against rule series codes for order, parity and mixed size/parity rules, and
 * checks a value's role among the sorted digits. The advanced matchers turn one-based positions
 * from NativeDigitAdvancedSettings into sorted zero-based indices. They build candidate index
 * groups of the rule's size, count the groups that pass, and compare that count with the allowed
 * frequencies, or require at least one passing group when none are set. Series codes are parsed
 * with rulePattern, and groups come from combinations, anchorPairGroups and eligibleIndexGroups.
 */
package com.elvozo.app.nativeapp

// This file shows part of the NativeDigitConditionData object: the matchers that test digit lists
// against rule series, with and without advanced settings. Other members of the object are declared elsewhere.
// Members used here but declared elsewhere:
// private fun combinations(values: List<Int>, size: Int): List<List<Int>>
// private fun rulePattern(expression: String): Regex
// private fun anchorPairGroups(width: Int, positions: List<Int>): List<List<Int>>
// private fun ratioMatch(values: List<Int>, series: String, form: String, predicate: (Int) -> Boolean): Boolean
// private fun eligibleIndexGroups(width: Int, size: Int, positions: List<Int>, policy: String): List<List<Int>>
object NativeDigitConditionData {
    /**
     * With no indices, every group of the given size is a candidate. With fewer indices than the
     * size, only groups containing all of them are kept, so indices [1] with size 2 over four
     * values keep the groups that include index 1. Otherwise groups are drawn only from the
     * indices.
     */
    private fun sizeMatchesAdvancedGroups(indices: List<Int>, values: List<Int>, size: Int): List<List<Int>> =
        if (indices.isEmpty()) {
            combinations(values.indices.toList(), size)
        } else if (indices.size < size) {
            combinations(values.indices.toList(), size).filter { group -> indices.all { it in group } }
        } else {
            combinations(indices, size)
        }

    private fun roleMatches(values: List<Int>, targets: Set<Int>, role: String): Boolean {
        // Lists whose values are all equal have no max, min or middle role.
        if (values.all { it == values.first() }) return false
        val resolutions = values.sorted()
        val resolution = when (role) {
            "max" -> resolutions.last()
            "min" -> resolutions.first()
            else -> resolutions[resolutions.size / 2]
        }
        // An empty target set accepts whatever value holds the role.
        return targets.isEmpty() || resolution in targets
    }

    private fun orderMatches(values: List<Int>, series: String): Boolean {
        // Only three-digit lists qualify. The comparisons are non-strict, so ties fit several
        // orders: [5,5,2] matches both DX_DZX and DX_ZDX.
        if (values.size != 3 || values.all { it == values[0] }) return false
        val a = values[0]
        val b = values[1]
        val c = values[2]
        return when (series) {
            "DX_DZX" -> a >= b && b >= c
            "DX_DXZ" -> a >= c && c >= b
            "DX_XZD" -> c >= b && b >= a
            "DX_XDZ" -> b >= c && c >= a
            "DX_ZXD" -> c >= a && a >= b
            "DX_ZDX" -> b >= a && a >= c
            else -> false
        }
    }

    private fun parityMatches(values: List<Int>, series: String): Boolean {
        // In Kotlin -3 % 2 is -1, so only non-negative odd values count as odd.
        val odd = { value: Int -> value % 2 == 1 }
        return when (series) {
            "DS_EVEN" -> values.none(odd)
            "DS_ODDN" -> values.all(odd)
            else -> ratioMatch(values, series, "DS", odd)
        }
    }

    private fun parityMatchesAdvanced(values: List<Int>, series: String, advanced: NativeDigitAdvancedSettings): Boolean {
        // Positions are one-based, and any that fall outside the list are dropped.
        val selected = advanced.positions.map { it - 1 }.filter { it in values.indices }.sorted()
        val requiredValues = advanced.values
        val countOdd = { digit: Int -> digit % 2 == 1 }
        if (selected.isEmpty() && requiredValues.isEmpty() && advanced.frequencies.isEmpty()) {
            // Every series except DS_ODDN, including ratio codes, is checked as all even here.
            return values.all { if (series == "DS_ODDN") countOdd(it) else !countOdd(it) }
        }
        if (selected.isEmpty() && requiredValues.isEmpty() && advanced.frequencies.isNotEmpty()) {
            // Frequencies give the exact number of digits with the series' parity, so [1,2,4]
            // under DS_EVEN counts 2.
            val count = values.count { if (series == "DS_ODDN") countOdd(it) else !countOdd(it) }
            return count in advanced.frequencies
        }
        if (series == "DS_EVEN" || series == "DS_ODDN") {
            val parity = if (series == "DS_ODDN") countOdd else { v: Int -> !countOdd(v) }
            if (selected.isEmpty() && requiredValues.isEmpty()) {
                val count = values.count(parity)
                return if (advanced.frequencies.isEmpty()) count == values.size else count in advanced.frequencies
            }
            // Each anchor pair passes when both digits have the parity. When required values are
            // set, one digit must have the parity and the other must be a required value.
            val count = anchorPairGroups(values.size, selected).count { indexes ->
                val left = values[indexes[0]]
                val right = values[indexes[1]]
                if (requiredValues.isEmpty()) {
                    parity(left) && parity(right)
                } else {
                    parity(left) && right in requiredValues || left in requiredValues && parity(right)
                }
            }
            // Allowing a count of zero still fails if no digit equals any required value.
            if (advanced.frequencies.contains(0) && requiredValues.isNotEmpty() && values.none { it in requiredValues }) {
                return false
            }
            return if (advanced.frequencies.isEmpty()) count > 0 else count in advanced.frequencies
        }
        // In a ratio code such as DS_2D1S, the first number is the odd count and the second is the
        // even count.
        val match = rulePattern("DS_(\\d)D(\\d)S").matchEntire(series) ?: return false
        val odd = match.groupValues[1].toInt()
        val even = match.groupValues[2].toInt()
        val size = odd + even
        // When the number of selected positions equals exactly one side of an unequal ratio, every
        // selected digit must have that side's parity. Under DS_2D1S, two positions must hold odd
        // digits and one position must hold an even digit.
        val positionParity = if (
            selected.isNotEmpty() &&
            selected.size != size &&
            odd != even
        ) {
            when (selected.size) {
                odd -> countOdd
                even -> { v: Int -> !countOdd(v) }
                else -> null
            }
        } else {
            null
        }
        val groups = when {
            selected.isEmpty() -> combinations(values.indices.toList(), size)
            selected.size < size -> combinations(values.indices.toList(), size).filter { group ->
                selected.all { it in group }
            }
            else -> combinations(selected, size)
        }
        val count = groups.count { group ->
            val digits = group.map { values[it] }
            // The odd count must be exact, and because the group size is odd plus even, this also
            // fixes the even count.
            if (digits.count(countOdd) != odd) return@count false
            if (positionParity != null && !selected.all { positionParity(values[it]) }) return@count false
            if (requiredValues.isEmpty()) true else digits.any { it in requiredValues }
        }
        return if (advanced.frequencies.isEmpty()) count > 0 else count in advanced.frequencies
    }

    private fun mixedMatchesAdvanced(values: List<Int>, series: String, advanced: NativeDigitAdvancedSettings): Boolean {
        // D means a digit of at least 5 and X means below 5; O and E choose odd or even.
        val match = rulePattern("HH_(\\d)([DX])(\\d)([OE])").matchEntire(series) ?: return false
        val hitCount = match.groupValues[1].toInt()
        val oddCount = match.groupValues[3].toInt()
        val size = hitCount + oddCount
        val hit = if (match.groupValues[2] == "D") { v: Int -> v >= 5 } else { v: Int -> v < 5 }
        val odd = if (match.groupValues[4] == "O") { v: Int -> v % 2 == 1 } else { v: Int -> v % 2 == 0 }
        val positions = advanced.positions.map { it - 1 }.filter { it in values.indices }.sorted()
        val groups = eligibleIndexGroups(values.size, size, positions, "generic")
        val positionRole =
            if (
                positions.isNotEmpty() &&
                positions.size != size &&
                hitCount != oddCount
            ) {
                // A position count equal to the hit count forces hits at those positions, and one
                // equal to the other count forces non-hits.
                when (positions.size) {
                    hitCount -> hit
                    oddCount -> { v: Int -> !hit(v) }
                    else -> null
                }
            } else {
                null
            }
        val required = advanced.values
        val count = groups.count { group ->
            val digits = group.map { values[it] }
            // These counts are minimums, and one digit may satisfy both checks, so under HH_1D1O
            // the group [7,2] passes.
            if (digits.count(hit) < hitCount) return@count false
            if (digits.count(odd) < oddCount) return@count false
            if (positionRole != null && !positions.all { positionRole(values[it]) }) return@count false
            required.isEmpty() || digits.any { it in required }
        }
        return if (advanced.frequencies.isEmpty()) count > 0 else count in advanced.frequencies
    }
}
