/*
 * Builds the option lists offered for a digit condition and tests numbers against a condition.
 * optionMetadata starts from baseOptionMetadata's positions, values and frequency range. It then
 * narrows the frequencies by enumerating digit strings of length star and keeping only frequencies
 * that occurrence actually reports for some string. The narrowed lists live in a shared concurrent
 * map, so the enumeration runs once per key. matches dispatches on condition.form to occurrence,
 * NativeDigitDesktopRules, or a combined value, base and frequency check.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

object NativeDigitConditionData {
    /**
     * Lives for the whole process and is shared by all threads; entries are only ever added, never
     * removed.
     */
    private val exactFrequencies = ConcurrentHashMap<String, List<Int>>()

    fun optionMetadata(
        game: String,
        star: Int,
        form: String,
        series: String,
        selectedPositions: List<Int> = emptyList(),
        selectedValues: List<Int> = emptyList(),
        checkCancelled: () -> Unit = {},
    ): NativeDigitOptionMetadata {
        val base = baseOptionMetadata(game, star, form, series)
        // An empty base list leaves nothing to narrow, as for CF with star 3 or more and any
        // series but CF_YS.
        if (base.frequencies.isEmpty()) return base
        // Distinct and sorted selections make equal choices share a key, so positions [3,1,3] and
        // [1,3] both write "1,3".
        val key = buildString {
            append(star).append('|').append(form).append('|').append(series).append('|')
            append(selectedPositions.distinct().sorted().joinToString(",")).append('|')
            append(selectedValues.distinct().sorted().joinToString(","))
        }
        exactFrequencies[key]?.let { return base.copy(frequencies = it) }
        val condition = NativeDigitCondition(form, series, seriesLabel(series))
        val advanced = NativeDigitAdvancedSettings(selectedPositions.toSet(), selectedValues.toSet())
        // Starts as every base frequency; each one a string reaches is removed, so what remains is
        // unreachable and is filtered out at the end in base order.
        val impossible = base.frequencies.toMutableSet()
        val values = CharArray(star)
        // Maps each digit to a class: all 0 for DM, parity for DS, and it / 5 for the listed DX
        // series. For HH it is (it / 5) * 2 + it % 2, so 7 gives 1 * 2 + 1 = 3.
        val canonical = when (form) {
            "DM" -> IntArray(10) { 0 }
            "DS" -> IntArray(10) { it % 2 }
            "HH" -> IntArray(10) { ((it / 5) * 2) + (it % 2) }
            "DX" -> if (series in setOf("DX_Da", "DX_Xi") || rulePattern("DX_\\dD\\dX").matches(series)) {
                IntArray(10) { it / 5 }
            } else null
            else -> null
        }
        val valueCandidates = if (canonical == null) {
            (0..9).toList()
        } else {
            // Keeps the first digit for each pair of class and membership in advanced.values; for
            // DS with values {4} this yields [0, 1, 4], since 2 repeats (0, false) from 0.
            mutableSetOf<Pair<Int, Boolean>>()
                .let { seen -> (0..9).filter { seen.add(canonical[it] to (it in advanced.values)) } }
        }
        // When false, each index resumes from the cursor of the previous index of its own group.
        // Candidate indices therefore never decrease within a group, which enumerates combinations
        // instead of every ordering.
        val sequenceIndependent = form == "YX" || (form == "DX" && canonical == null)
        val recursion = Ref.IntRef()
        // Slot 0 tracks indexes whose 1-based position is in advanced.positions; slot 1 tracks the
        // rest.
        val cursors = IntArray(2)

        // Enumerates candidate digit strings and drops every frequency that some string reaches.
        fun visit(index: Int) {
            // Stops the whole search once every frequency has been reached.
            if (impossible.isEmpty()) return
            if (index == star) {
                // The post-increment masked with 127 calls checkCancelled on the 1st, 129th, 257th
                // and later completed strings, one call per 128.
                if ((recursion.element++ and 127) == 0) checkCancelled()
                impossible.remove(occurrence(String(values), condition, advanced))
                return
            }
            // advanced.positions are 1-based, hence index + 1.
            val isFilter = index + 1 in advanced.positions
            val t = if (isFilter) 0 else 1
            val old = cursors[t]
            var v = if (sequenceIndependent) 0 else old
            while (v < valueCandidates.size) {
                values[index] = valueCandidates[v].digitToChar()
                cursors[t] = v
                visit(index + 1)
                if (impossible.isEmpty()) break
                v++
            }
            // Restores the cursor so that later branches at shallower depths start from their own
            // value.
            cursors[t] = old
        }
        visit(0)
        val frequencies = base.frequencies.filter { it !in impossible }
        // If another thread stored this key first, putIfAbsent returns that list and it is used
        // instead.
        return base.copy(frequencies = exactFrequencies.putIfAbsent(key, frequencies) ?: frequencies)
    }

    fun baseOptionMetadata(game: String, star: Int, form: String, series: String): NativeDigitOptionMetadata {
        // pl5 with star 3 offers five positions.
        val width = if (game == "pl5" && star == 3) 5 else star
        // A series such as "R4" sets baseWidth to 4; a series without a number falls back to star.
        val baseWidth = series.removePrefix("R").toIntOrNull() ?: star
        val positions = if (supportsPositions(form, series)) (1..width).toList() else emptyList()
        val values = valueOptions(star, form, series)
        // DM ranges over 0..star. Other forms use 0..3 for star 3, 0..6 for star 4 and 0..10
        // otherwise, so star 5 gets 11 options.
        val frequencies = when {
            form == "DM" -> (0..star).toList()
            form == "CF" && star >= 3 && series != "CF_YS" -> emptyList()
            form == "KD" && star >= 3 && baseWidth == star -> emptyList()
            else -> (0..when (star) { 3 -> 3; 4 -> 6; else -> 10 }).toList()
        }
        return NativeDigitOptionMetadata(positions, values, frequencies, requiresValue(form, series))
    }

    fun valueOptions(star: Int, form: String, series: String): List<Int> =
        (0..(if (form == "HZ") series.removePrefix("R").toIntOrNull()?.let { 9 * it } ?: 9 * star else 9)).toList()

    private fun defaultFrequencyOptions(form: String, series: String, base: List<Int>): List<Int> = when (form) {
        "YX" -> if (series == "YX_AO" || series == "YX_TU") listOf(0, 1) else base
        "HH" -> listOf(0, 1)
        "DM" -> listOf(0)
        "KD", "HW", "HZ" -> base.take(1)
        "DS" -> if (series == "DS_ODDN" || series == "DS_EVEN") base else listOf(0, 1)
        "CF" -> if (series == "CF_YS") listOf(0, 1, 3) else emptyList()
        "LF" -> if (series == "LF_03") listOf(0, 1) else listOf(0, 1, 2)
        "DX" -> when (series) {
            "DX_MIN", "DX_MAX" -> listOf(0)
            "DX_Da", "DX_Xi" -> base
            else -> listOf(0, 1)
        }
        else -> base
    }

    /**
     * Series listed here get an empty position list from baseOptionMetadata.
     */
    private fun supportsPositions(form: String, series: String): Boolean = when (form) {
        "LF" -> series !in setOf("LF_04", "LF_05", "LF_22", "LF_23")
        "DX" -> series !in setOf("DX_1D4X", "DX_2D3X", "DX_3D2X", "DX_4D1X")
        "DS" -> series !in setOf("DS_1D4S", "DS_2D3S", "DS_3D2S", "DS_4D1S")
        "HH" -> series !in setOf(
            "HH_1D4O", "HH_1D4E", "HH_1X4O", "HH_1X4E",
            "HH_2D3O", "HH_2D3E", "HH_2X3O", "HH_2X3E",
            "HH_3D2O", "HH_3D2E", "HH_3X2O", "HH_3X2E",
            "HH_4D1O", "HH_4D1E", "HH_4X1O", "HH_4X1E",
        )
        "CF" -> series !in setOf("CF_04", "CF_05", "CF_22", "CF_23")
        "YX" -> series !in setOf("YX_WW", "YX_MM")
        else -> true
    }

    fun requiresValue(form: String, series: String): Boolean =
        form in setOf("DM", "HZ", "HW", "KD") || series in setOf("DX_MAX", "DX_MIN", "DX_DanD", "DX_DanX", "DX_DanZ")

    private fun powerOfTen(width: Int): Int = (1..width).fold(1) { value, _ -> value * 10 }

    fun matches(
        number: String,
        condition: NativeDigitCondition,
        advanced: NativeDigitAdvancedSettings = NativeDigitAdvancedSettings(),
    ): Boolean {
        // A non-digit character returns false from matches itself, out of the map lambda.
        val numberDigits = number.map { it.digitToIntOrNull() ?: return false }
        if (numberDigits.isEmpty()) return false
        val hasAdvanced = advanced.positions.isNotEmpty() || advanced.values.isNotEmpty() || advanced.frequencies.isNotEmpty()
        if (condition.form == "DM") {
            // DM never matches without selected values.
            if (advanced.values.isEmpty()) return false
            val value = occurrence(number, condition, advanced)
            // With no frequencies chosen, any positive count matches.
            return if (advanced.frequencies.isEmpty()) value > 0 else value in advanced.frequencies
        }
        if (condition.form in setOf("DX", "DS", "HH")) {
            val rule = NativeDigitDesktopRules(numberDigits, condition.series, advanced)
            return when (condition.form) {
                "DX" -> rule.size()
                "DS" -> rule.parity()
                else -> rule.mixed()
            }
        }
        if (condition.form == "YX") {
            val value = occurrence(number, condition, advanced)
            // YX_WW and YX_MM ignore chosen frequencies and need only a positive count.
            return if (condition.series !in setOf("YX_WW", "YX_MM") && advanced.frequencies.isNotEmpty()) value in advanced.frequencies else value > 0
        }
        if (condition.form == "LF") return NativeDigitDesktopRules(numberDigits, condition.series, advanced).consecutive()
        if (condition.form == "CF") return NativeDigitDesktopRules(numberDigits, condition.series, advanced).repeat()
        if (numberDigits.size == 3 && condition.form == "CF") return repeatMatchesAdvanced(numberDigits, condition.series, advanced)
        if (condition.form == "CF") return repeatRuleMatches(numberDigits, condition.series, advanced)
        if (numberDigits.size == 3 && condition.form == "YX") return irregularMatches(numberDigits, condition.series, advanced)
        if (numberDigits.size == 3 && condition.form == "DX" && hasAdvanced) return sizeMatchesAdvanced(numberDigits, condition.series, advanced)
        if (numberDigits.size == 3 && condition.form == "DS" && hasAdvanced) return parityMatchesAdvanced(numberDigits, condition.series, advanced)
        if (numberDigits.size == 3 && condition.form == "LF" && hasAdvanced) return consecutiveMatchesAdvanced(numberDigits, condition.series, advanced)
        if (numberDigits.size == 3 && condition.form == "HH" && hasAdvanced) return mixedMatchesAdvanced(numberDigits, condition.series, advanced)
        if (condition.form in setOf("HZ", "HW", "KD")) {
            // Frequencies are cleared for occurrence and then compared here, so an empty set means
            // any positive value.
            val value = occurrence(number, condition, advanced.copy(frequencies = emptySet()))
            return if (advanced.frequencies.isEmpty()) value > 0 else value in advanced.frequencies
        }
        // Positions are 1-based and those out of range are dropped; if none remain, the whole
        // number is used. For "4827" with positions {4, 2}, the result is [8, 7].
        val evaluated = advanced.positions.sorted().mapNotNull { numberDigits.getOrNull(it - 1) }
            .ifEmpty { numberDigits }
        // All three checks must pass, and the frequency check applies only when frequencies were
        // chosen.
        return valueMatches(evaluated, condition.form, advanced.values)
            && matchesBase(evaluated, condition, advanced.values)
            && (advanced.frequencies.isEmpty() || occurrence(evaluated, condition, advanced.values) in advanced.frequencies)
    }

}
