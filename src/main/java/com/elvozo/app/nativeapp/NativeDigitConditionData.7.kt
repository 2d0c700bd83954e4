/*
 * Evaluates digit-pattern conditions over a list of single digits, each condition named by a
 * series string. sizeMatches tests a plain list, with an optional target set that at least one
 * involved digit must belong to. sizeMatchesAdvanced applies the same series under a settings
 * object whose 1-based positions, values and frequencies narrow which digits take part and how
 * many matching groups are accepted. No state is kept: every check depends only on its arguments,
 * and 5 splits values into those at or above it and those below.
 */
package com.elvozo.app.nativeapp

import kotlin.math.abs

internal object NativeDigitConditionData {

    private fun noConsecutiveOccurrence(values: List<Int>, targets: Set<Int>): Int {
        // Each pair from combinations(values, 2) counts when its parities differ, it is not
        // ring-adjacent, and, if targets is non-empty, it holds a target. For example, (2, 5)
        // counts, while (2, 3) is adjacent and (5, 3) has equal parity.
        return combinations(values, 2).count { pair ->
            val opposite = pair[0] % 2 != pair[1] % 2
            opposite &&
                !cyclicAdjacent(pair[0], pair[1]) &&
                (targets.isEmpty() || pair.any { it in targets })
        }
    }

    // Digits are treated as a ring, so 0 and 9 are neighbours as well.
    private fun cyclicAdjacent(left: Int, right: Int): Boolean {
        val distance = abs(left - right)
        // A distance of 9 arises only from 0 and 9, which closes the ring.
        return distance == 1 || distance == 9
    }

    private fun sizeMatches(values: List<Int>, series: String, targets: Set<Int>): Boolean {
        fun specific(): Boolean {
            return combinations(values, 3).any { triple ->
                orderMatches(triple, series) &&
                    (targets.isEmpty() || triple.any { it in targets })
            }
        }
        // DX_Da needs every digit to be at least 5 and DX_Xi needs none to be; on an empty list
        // both are vacuously true.
        fun large(value: Int) = value >= 5
        return when (series) {
            "DX_Da" -> values.all(::large)
            "DX_Xi" -> values.none(::large)
            "DX_XZD" -> specific()
            "DX_XDZ" -> specific()
            "DX_ZDX" -> specific()
            "DX_ZXD" -> specific()
            "DX_DXZ" -> specific()
            "DX_DZX" -> specific()
            "DX_DanD" -> combinations(values, 3).any { roleMatches(it, targets, "max") }
            "DX_DanX" -> combinations(values, 3).any { roleMatches(it, targets, "min") }
            "DX_DanZ" -> combinations(values, 3).any { roleMatches(it, targets, "middle") }
            "DX_MAX" -> {
                // All-equal digits have no unique extreme, so they fail. Unlike the other cases,
                // an empty target set rejects here. [7, 3, 7] passes when 7 is a target.
                values.toSet().size > 1 && targets.isNotEmpty() && values.max() in targets
            }
            "DX_MIN" -> {
                values.toSet().size > 1 && targets.isNotEmpty() && values.min() in targets
            }
            else -> ratioMatch(values, series, "DX", ::large)
        }
    }

    private fun sizeMatchesAdvanced(digits: List<Int>, series: String, advanced: NativeDigitAdvancedSettings): Boolean {
        // Settings positions are 1-based and become 0-based indices. Indices outside the digit
        // list are dropped, so only-out-of-range positions act like no positions.
        val requiredPositions = advanced.positions.sorted().map { it - 1 }.filter { it in digits.indices }
        val requiredValues = advanced.values
        val matchCount = when (series) {
            "DX_Da", "DX_Xi" -> {
                val predicate: (Int) -> Boolean = if (series == "DX_Da") { value -> value >= 5 } else { value -> value < 5 }
                if (requiredPositions.isEmpty() && requiredValues.isEmpty()) {
                    val count = digits.count(predicate)
                    // This returns directly, bypassing the final frequency check. With no
                    // frequencies, every digit must match. For [6, 7, 2] under DX_Da the count is
                    // 2, which passes only if 2 is listed.
                    return if (advanced.frequencies.isEmpty()) count == digits.size else count in advanced.frequencies
                } else if (requiredPositions.isEmpty()) {
                    // Some digit must be a required value while a different digit satisfies the
                    // predicate.
                    return digits.indices.any { index ->
                        digits[index] in requiredValues &&
                            digits.indices.any { other -> other != index && predicate(digits[other]) }
                    }
                } else if (requiredValues.isEmpty()) {
                    return requiredPositions.all { predicate(digits[it]) }
                } else {
                    // A pair counts when one side is a required value and the other satisfies the
                    // predicate, in either order. The count then goes to the frequency check.
                    anchorPairGroups(digits.size, requiredPositions).count { pair ->
                        (digits[pair[0]] in requiredValues && predicate(digits[pair[1]])) ||
                            (predicate(digits[pair[0]]) && digits[pair[1]] in requiredValues)
                    }
                }
            }
            "DX_MAX", "DX_MIN" -> {
                when {
                    digits.toSet().size == 1 -> 0
                    requiredPositions.isEmpty() -> {
                        val extreme = if (series == "DX_MAX") digits.maxOrNull() else digits.minOrNull()
                        if (extreme != null && extreme in requiredValues) 1 else 0
                    }
                    requiredPositions.size == 1 -> {
                        val extreme = if (series == "DX_MAX") digits.maxOrNull() else digits.minOrNull()
                        // The positioned digit must be a required value and also the extreme of
                        // the whole list. For DX_MAX on [3, 8, 5] at position 2, 8 qualifies.
                        val value = digits[requiredPositions.first()]
                        if (value in requiredValues && extreme == value) 1 else 0
                    }
                    else -> {
                        val values = requiredPositions.map { digits[it] }
                        val extreme = if (series == "DX_MAX") values.maxOrNull() else values.minOrNull()
                        // The extreme is taken only over positioned digits, which must not all be
                        // equal. With no required values this yields 0.
                        if (values.toSet().size > 1 && extreme != null && extreme in requiredValues) 1 else 0
                    }
                }
            }
            "DX_DanD", "DX_DanX", "DX_DanZ" -> {
                sizeMatchesAdvancedGroups(requiredPositions, digits, 3).count { group ->
                    val groupValues = group.map { digits[it] }
                    // A group of equal digits has no unique role, so it is skipped.
                    if (groupValues.toSet().size == 1) return@count false
                    val sorted = groupValues.sorted()
                    val expected = when (series) {
                        "DX_DanD" -> sorted.last()
                        "DX_DanX" -> sorted.first()
                        else -> sorted[1]
                    }
                    // The role digit must sit at a required position, or anywhere in the group
                    // when none are given, and must match required values if there are any.
                    group.any { index -> (requiredPositions.ifEmpty { group }).contains(index) && digits[index] == expected && (requiredValues.isEmpty() || digits[index] in requiredValues) }
                }
            }
            else -> {
                val pattern = rulePattern("""DX_(\d)D(\d)X""")
                val patternMatch = pattern.matchEntire(series)
                if (patternMatch != null) {
                    // In DX_2D1X, dragonCount is 2 and tigerCount is 1, giving groups of 3. [7, 9,
                    // 1] matches because exactly two of its values are at least 5.
                    val dragonCount = patternMatch.groupValues[1].toInt()
                    val tigerCount = patternMatch.groupValues[2].toInt()
                    val size = dragonCount + tigerCount
                    val roleValuePredicate: (Int) -> Boolean = when {
                        // Order matters: no positions, a full group or equal counts impose
                        // nothing. Otherwise the positioned digits must all be at least 5 or all
                        // below 5, depending on which count their number equals.
                        requiredPositions.isEmpty() || size == requiredPositions.size || dragonCount == tigerCount -> { _ -> true }
                        requiredPositions.size == dragonCount -> { value -> value >= 5 }
                        requiredPositions.size == tigerCount -> { value -> value < 5 }
                        else -> { _ -> true }
                    }
                    sizeMatchesAdvancedGroups(requiredPositions, digits, size).count { group ->
                        val groupValues = group.map { digits[it] }
                        val dragon = groupValues.count { it >= 5 }
                        dragon == dragonCount && (requiredPositions.isEmpty() || requiredPositions.all { roleValuePredicate(digits[it]) }) && (requiredValues.isEmpty() || groupValues.any { it in requiredValues })
                    }
                } else if (series.startsWith("DX_")) {
                    // When positions and values are both set, no group counts unless some
                    // positioned digit holds a required value.
                    if (requiredPositions.isEmpty() || requiredValues.isEmpty() || requiredPositions.any { digits[it] in requiredValues }) {
                        // With up to two positions, every 3-index combination touching a required
                        // position is tried. With more, grouping defers to
                        // sizeMatchesAdvancedGroups.
                        val groups = if (requiredPositions.size <= 2) combinations(digits.indices.toList(), 3).filter { requiredPositions.isEmpty() || it.any { index -> index in requiredPositions } } else sizeMatchesAdvancedGroups(requiredPositions, digits, 3)
                        groups.count { group ->
                            val groupValues = group.map { digits[it] }
                            orderMatches(groupValues, series) && (requiredValues.isEmpty() || groupValues.any { it in requiredValues })
                        }
                    } else 0
                } else 0
            }
        }
        // Empty frequencies need at least one match; otherwise the exact match count must be
        // listed.
        return if (advanced.frequencies.isEmpty()) matchCount > 0 else matchCount in advanced.frequencies
    }

}
