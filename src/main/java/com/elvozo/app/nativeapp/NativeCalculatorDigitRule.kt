/*
 * Decides whether one candidate number meets a single digit condition, with keep choosing between
 * selecting matches and excluding them. The constructor fixes which digit indexes matter (ranges)
 * and the position groups used by the sum, tail and span forms. accepts computes those forms and
 * the DM form inline and sends the rest to NativeDigitConditionData. Results for cacheable kinds
 * go in a per-instance HashMap keyed by signature, which accepts mutates on every call.
 */
package com.elvozo.app.nativeapp

import kotlin.math.abs

class NativeCalculatorDigitRule(
    private val condition: NativeDigitCondition,
    private val settings: NativeDigitAdvancedSettings,
    width: Int,
    private val source: List<Int>,
    private val keep: Boolean,
) {
    /**
     * Converts 1-based source positions to 0-based indexes; with no source, the indexes run from 0
     * to width-1. For example, source [2,4] gives [1,3].
     */
    private val ranges = IntArray(if (source.isNotEmpty()) source.size else width) { index ->
        source.getOrNull(index)?.minus(1) ?: index
    }
    private val targetDigits = BooleanArray(10) { it in settings.values }
    /**
     * The kind code picks the features signature encodes; 0 means results are never cached.
     */
    private val kind = when (condition.form) {
        "DX" -> when {
            condition.series == "DX_Da" || condition.series == "DX_Xi" -> 2
            SIZE_RATIO.matches(condition.series) -> 2
            else -> 3
        }
        "CF" -> 1
        "LF" -> if (condition.series == "LF_NO") 8 else 7
        "DS" -> 4
        "HH" -> 5
        "YX" -> 3
        else -> 0
    }
    private val arithmetic = condition.form in listOf("HZ", "HW", "KD")
    /**
     * Builds every group of exactly size positions, where size comes from a series such as "R3".
     * Mask bits name position indexes, and dropping masks that touch non-candidates keeps only
     * subsets of candidates. If fewer positions are selected than size, each group must contain
     * all selected ones. For example, four positions, "R2" and positions [1] give {0,1}, {0,2} and
     * {0,3}. An unparsable size of -1 matches no mask, so there are no groups.
     */
    private val groups = if (!arithmetic) emptyList() else {
        val positionIndexes = ranges.indices.toList()
        val selected = settings.positions.map { it - 1 }.filter { it in positionIndexes }.sorted()
        val size = condition.series.removePrefix("R").toIntOrNull() ?: -1
        val candidates = if (selected.size >= size) selected else positionIndexes
        (1 until (1 shl ranges.size)).asSequence().filter { it.countOneBits() == size }
            .map { mask -> candidates.filter { mask and (1 shl it) != 0 } }
            .filter { it.size == size && (selected.size >= size || it.containsAll(selected)) }
            .map { chosen -> chosen.map { ranges[it] }.toIntArray() }.toList()
    }
    /**
     * Slots 0 through 45 hold the target values; values outside that range are ignored.
     */
    private val arithmeticTargets = BooleanArray(46) { arithmetic && it in settings.values }
    /**
     * Turns 1-based positions into digit indexes and drops those out of range; if none remain,
     * every index is used.
     */
    private val danPositions = settings.positions.sorted()
        .mapNotNull { ranges.getOrNull(it - 1) }.ifEmpty { ranges.toList() }.toIntArray()
    private val cache = hashMapOf<Int, Boolean>()

    /**
     * digits must hold the whole number, because it is indexed through ranges.
     */
    fun accepts(number: String, digits: IntArray): Boolean {
        val matched = when (condition.form) {
            "DM" -> {
                // With values {3} and digits 3, 5, 3 at these positions, the count is 2.
                val count = danPositions.count { targetDigits[digits[it]] }
                settings.values.isNotEmpty() && (if (settings.frequencies.isEmpty()) count > 0 else count in settings.frequencies)
            }
            else -> if (arithmetic) {
                // Digits 2, 7, 4 give a sum of 13, HW 3 and KD 5; a group counts when that value
                // is a target.
                val count = groups.count { group ->
                    var sum = 0
                    var lowest = 9
                    var highest = 0
                    for (index in group) {
                        val digit = digits[index]
                        sum += digit
                        if (digit < lowest) lowest = digit
                        if (digit > highest) highest = digit
                    }
                    val value = when (condition.form) {
                        "KD" -> highest - lowest
                        "HW" -> sum % 10
                        else -> sum
                    }
                    arithmeticTargets[value]
                }
                if (settings.frequencies.isNotEmpty()) count in settings.frequencies else count > 0
            } else if (kind == 0) {
                nativeMatch(number)
            } else {
                val code = signature(digits)
                cache.getOrPut(code) { nativeMatch(number) }
            }
        }
        // When keep is false, the match result is inverted.
        return matched == keep
    }

    private fun nativeMatch(number: String): Boolean {
        // Keeps only the source positions, so "12345" with source [2,4] becomes "24".
        val text = if (source.isNotEmpty()) source.joinToString("") { number[it - 1].toString() } else number
        return NativeDigitConditionData.matches(text, condition, settings)
    }

    // 将与当前条件相关的数字特征编码为缓存键。
    private fun signature(digits: IntArray): Int {
        // With kind 2 and digits 3 and 7, the code goes 0 then 1, one bit per digit for digit/5.
        var value = if (kind in 2..5 || kind == 8) ranges.fold(0) { code, index ->
            val current = digits[index]
            when (kind) {
                2 -> code * 2 + current / 5
                4, 8 -> code * 2 + current % 2
                5 -> code * 4 + (current / 5).times(2) + current % 2
                else -> code
            }
        } else 0
        // Each ordered pair adds one base-2 or base-3 digit: equality, comparison, or distance
        // class, where 1 and 9 count as adjacent.
        if (kind == 1 || kind == 3 || kind >= 7) {
            for (first in ranges.indices) {
                for (second in first + 1 until ranges.size) {
                    val left = digits[ranges[first]]
                    val right = digits[ranges[second]]
                    value = when (kind) {
                        1 -> value * 2 + if (left == right) 1 else 0
                        3 -> value * 3 + left.compareTo(right) + 1
                        else -> value * 3 + when (abs(left - right)) { 0 -> 0; 1, 9 -> 1; else -> 2 }
                    }
                }
            }
        }
        // Adds one bit per position for target membership. Equal codes share a cached result, so
        // the code must capture every feature the matcher reads.
        return if (settings.values.isEmpty()) value else ranges.fold(value) { code, index ->
            code * 2 + if (targetDigits[digits[index]]) 1 else 0
        }
    }

    private companion object {
        val SIZE_RATIO = Regex("DX_\\dD\\dX")
    }
}
