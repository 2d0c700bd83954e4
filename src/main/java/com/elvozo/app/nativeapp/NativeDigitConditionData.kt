/*
 * Builds the selectable conditions for the digit calculators of the games "pl3", "fc3d" and "pl5".
 * It pairs each form code with its series codes and a display label. Each star count of 3, 4 or 5
 * has its own table of series per form. presets turns the game into a star count, picks the
 * matching table and walks formOrder, so results are grouped by form in a fixed order. seriesLabel
 * gives a label for each series code, and defaultSeries picks a starting series per form.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs

object NativeDigitConditionData {
    /**
     * Caches compiled Regex objects keyed by their pattern text, so seriesLabel does not recompile
     * the same pattern on every call. The map is concurrent so that callers on different threads
     * can share the cache.
     */
    private val rulePatterns = ConcurrentHashMap<String, Regex>()
    private fun rulePattern(expression: String): Regex {
        // getOrPut on a concurrent map may run the factory twice under a race; both runs build an
        // equal Regex, so either stored result works.
        return rulePatterns.getOrPut(expression) { Regex(expression) }
    }

    /**
     * Fixes the grouping order of presets output; a form missing here never appears in presets,
     * even if a series table lists it.
     */
    private val formOrder = listOf("CF", "LF", "DX", "DS", "HH", "HZ", "HW", "KD", "YX", "DM")
    /**
     * Forms not listed here fall back to their raw code in formLabel.
     */
    private val formLabels = mapOf(
        "CF" to "重否",
        "LF" to "连否",
        "DX" to "大小",
        "DS" to "单双",
        "HH" to "混合",
        "HZ" to "和值",
        "HW" to "合尾",
        "KD" to "跨度",
        "YX" to "异形态",
        "DM" to "胆码",
    )

    /**
     * Series lists for star 3; list order is the order presets emits within each form, and the
     * first YX entry becomes the YX default in defaultSeries.
     */
    private val seriesOrder3 = mapOf(
        "CF" to listOf("CF_YS", "CF_NO", "CF_02", "CF_03"),
        "LF" to listOf("LF_YS", "LF_NO", "LF_02", "LF_03"),
        "DX" to listOf("DX_Da", "DX_1D2X", "DX_Xi", "DX_2D1X", "DX_DanZ", "DX_DZX", "DX_ZDX", "DX_XZD", "DX_DanD", "DX_DanX", "DX_DXZ", "DX_ZXD", "DX_XDZ", "DX_MAX", "DX_MIN"),
        "DS" to listOf("DS_ODDN", "DS_EVEN", "DS_1D2S", "DS_2D1S"),
        "HH" to listOf("HH_1D2O", "HH_1D2E", "HH_1X2O", "HH_1X2E", "HH_2D1O", "HH_2D1E", "HH_2X1O", "HH_2X1E"),
        "HZ" to listOf("R2", "R3"),
        "HW" to listOf("R2", "R3"),
        "KD" to listOf("R2", "R3"),
        "YX" to listOf("YX_AO", "YX_SX", "YX_TU", "YX_XX"),
        "DM" to listOf("DM"),
    )

    private val seriesOrder4 = mapOf(
        "CF" to listOf("CF_YS", "CF_NO", "CF_02", "CF_03", "CF_04", "CF_22"),
        "LF" to listOf("LF_YS", "LF_NO", "LF_02", "LF_03", "LF_04", "LF_22"),
        "DX" to listOf("DX_Da", "DX_1D2X", "DX_1D3X", "DX_Xi", "DX_2D1X", "DX_3D1X", "DX_2D2X", "DX_DanZ", "DX_DZX", "DX_ZDX", "DX_XZD", "DX_DanD", "DX_DanX", "DX_DXZ", "DX_ZXD", "DX_XDZ", "DX_MAX", "DX_MIN"),
        "DS" to listOf("DS_ODDN", "DS_EVEN", "DS_1D2S", "DS_2D1S", "DS_2D2S", "DS_1D3S", "DS_3D1S"),
        "HH" to listOf("HH_1D2O", "HH_2D1O", "HH_1D3O", "HH_3D1O", "HH_1D2E", "HH_2D1E", "HH_1D3E", "HH_3D1E", "HH_1X2O", "HH_2X1O", "HH_1X3O", "HH_3X1O", "HH_1X2E", "HH_2X1E", "HH_1X3E", "HH_3X1E", "HH_2D2O", "HH_2D2E", "HH_2X2O", "HH_2X2E"),
        "HZ" to listOf("R2", "R3", "R4"),
        "HW" to listOf("R2", "R3", "R4"),
        "KD" to listOf("R2", "R3", "R4"),
        "YX" to listOf("YX_NN", "YX_AO", "YX_SX", "YX_FN", "YX_TU", "YX_XX"),
        "DM" to listOf("DM"),
    )

    private val seriesOrder5 = mapOf(
        "CF" to listOf("CF_YS", "CF_NO", "CF_02", "CF_03", "CF_04", "CF_05", "CF_22", "CF_23"),
        "LF" to listOf("LF_YS", "LF_NO", "LF_02", "LF_03", "LF_04", "LF_05", "LF_22", "LF_23"),
        "DX" to listOf("DX_Da", "DX_1D2X", "DX_1D3X", "DX_1D4X", "DX_2D3X", "DX_Xi", "DX_2D1X", "DX_3D1X", "DX_4D1X", "DX_3D2X", "DX_2D2X", "DX_DanZ", "DX_DZX", "DX_ZDX", "DX_XZD", "DX_DanD", "DX_DanX", "DX_DXZ", "DX_ZXD", "DX_XDZ", "DX_MAX", "DX_MIN"),
        "DS" to listOf("DS_ODDN", "DS_EVEN", "DS_1D2S", "DS_2D1S", "DS_2D2S", "DS_1D3S", "DS_3D1S", "DS_1D4S", "DS_4D1S", "DS_2D3S", "DS_3D2S"),
        "HH" to listOf(
            "HH_1D2O", "HH_2D1O", "HH_1D3O", "HH_3D1O", "HH_1D4O",
            "HH_1D2E", "HH_2D1E", "HH_1D3E", "HH_3D1E", "HH_1D4E",
            "HH_1X2O", "HH_2X1O", "HH_1X3O", "HH_3X1O", "HH_1X4O",
            "HH_1X2E", "HH_2X1E", "HH_1X3E", "HH_3X1E", "HH_1X4E",
            "HH_2D2O", "HH_2D2E", "HH_2X2O", "HH_2X2E",
            "HH_4D1O", "HH_2D3O", "HH_2D3E", "HH_2X3O", "HH_2X3E", "HH_4D1E",
            "HH_3D2O", "HH_3D2E", "HH_3X2O", "HH_3X2E",
            "HH_4X1O", "HH_4X1E",
        ),
        "HZ" to listOf("R2", "R3", "R4", "R5"),
        "HW" to listOf("R2", "R3", "R4", "R5"),
        "KD" to listOf("R2", "R3", "R4", "R5"),
        "YX" to listOf("YX_WW", "YX_NN", "YX_AO", "YX_SX", "YX_MM", "YX_FN", "YX_TU", "YX_XX"),
        "DM" to listOf("DM"),
    )

    private val presets = listOf(
        NativeDigitCondition("CF", "CF_YS", "重"),
        NativeDigitCondition("CF", "CF_NO", "否重"),
        NativeDigitCondition("CF", "CF_02", "2重"),
        NativeDigitCondition("CF", "CF_03", "3重"),
        NativeDigitCondition("LF", "LF_YS", "连"),
        NativeDigitCondition("LF", "LF_NO", "否连"),
        NativeDigitCondition("LF", "LF_02", "2连"),
        NativeDigitCondition("LF", "LF_03", "3连"),
        NativeDigitCondition("DX", "DX_Da", "大"),
        NativeDigitCondition("DX", "DX_Xi", "小"),
        NativeDigitCondition("DX", "DX_1D2X", "1大2小"),
        NativeDigitCondition("DX", "DX_2D1X", "2大1小"),
        NativeDigitCondition("DS", "DS_ODDN", "全单"),
        NativeDigitCondition("DS", "DS_EVEN", "全双"),
        NativeDigitCondition("DS", "DS_1D2S", "1单2双"),
        NativeDigitCondition("DS", "DS_2D1S", "2单1双"),
        NativeDigitCondition("HH", "HH_1D2O", "1大2单"),
        NativeDigitCondition("HH", "HH_1X2O", "1小2单"),
        NativeDigitCondition("HH", "HH_1D2E", "1大2双"),
        NativeDigitCondition("HH", "HH_1X2E", "1小2双"),
        NativeDigitCondition("YX", "YX_AO", "凹形态"),
        NativeDigitCondition("YX", "YX_TU", "凸形态"),
        NativeDigitCondition("YX", "YX_SX", "上形态"),
        NativeDigitCondition("YX", "YX_XX", "下形态"),
        NativeDigitCondition("YX", "YX_NN", "N形态"),
        NativeDigitCondition("YX", "YX_FN", "反N形态"),
        NativeDigitCondition("YX", "YX_WW", "W形态"),
        NativeDigitCondition("YX", "YX_MM", "M形态"),
    )

    fun presets(game: String, requestedStar: Int? = null): List<NativeDigitCondition> {
        // "pl5" clamps the requested star into 4..5, so null gives 5, 3 gives 4 and 9 gives 5; any
        // other game throws IllegalArgumentException, which also reaches defaultSeries through its
        // fallback branch.
        val star = when (game) {
            "pl3", "fc3d" -> 3
            "pl5" -> (requestedStar ?: 5).coerceIn(4, 5)
            else -> throw IllegalArgumentException("unsupported digit calculator: $game")
        }
        // star can only be 3, 4 or 5 here, so else always means the star-5 table.
        val seriesOrder = when (star) {
            3 -> seriesOrder3
            4 -> seriesOrder4
            else -> seriesOrder5
        }
        // For star 3 this yields 4+4+15+4+8+2+2+2+4+1 = 46 conditions, grouped form by form.
        return formOrder.flatMap { form ->
            seriesOrder[form].orEmpty().map { series ->
                NativeDigitCondition(form, series, seriesLabel(series))
            }
        }
    }

    private fun seriesLabel(series: String): String {
        // Explicit codes are checked first, so named codes such as "DX_DanZ" never reach the
        // pattern rules below; any code that matches no rule is returned unchanged as its own
        // label.
        return when (series) {
            "CF_YS" -> "重"
            "CF_NO" -> "否重"
            "LF_YS" -> "连"
            "LF_NO" -> "否连"
            "DX_Da" -> "大"
            "DX_Xi" -> "小"
            "DX_DanD" -> "胆占大"
            "DX_DanZ" -> "胆占中"
            "DX_DanX" -> "胆占小"
            "DX_DXZ" -> "大小中"
            "DX_DZX" -> "大中小"
            "DX_ZDX" -> "中大小"
            "DX_ZXD" -> "中小大"
            "DX_XDZ" -> "小大中"
            "DX_XZD" -> "小中大"
            "DX_MAX" -> "最大数"
            "DX_MIN" -> "最小数"
            "DS_ODDN" -> "单"
            "DS_EVEN" -> "双"
            "YX_AO" -> "凹形态"
            "YX_TU" -> "凸形态"
            "YX_SX" -> "上形态"
            "YX_XX" -> "下形态"
            "YX_NN" -> "N形态"
            "YX_FN" -> "反N形态"
            "YX_WW" -> "W形态"
            "YX_MM" -> "M形态"
            "DM" -> "胆码"
            else -> when {
                series.matches(rulePattern("[CL]F_\\d{2}")) -> {
                    // Takes the last two digits and drops zeros, so "CF_02" gives [2] and "CF_02"
                    // becomes "2重", while "LF_23" gives [2, 3] and becomes "2+3连".
                    val nonZero = series.takeLast(2).map { it.digitToInt() }.filter { it > 0 }
                    "${nonZero.joinToString("+")}${if (series.startsWith("CF")) "重" else "连"}"
                }
                series.matches(rulePattern("DX_\\dD\\dX")) -> {
                    // The !! cannot fail because the test above already matched the same shape;
                    // for example "DX_2D3X" becomes "2大3小".
                    val match = rulePattern("DX_(\\d)D(\\d)X").matchEntire(series)!!
                    "${match.groupValues[1]}大${match.groupValues[2]}小"
                }
                series.matches(rulePattern("DS_\\dD\\dS")) -> {
                    // Same shape as the DX rule, so "DS_3D1S" becomes "3单1双".
                    val match = rulePattern("DS_(\\d)D(\\d)S").matchEntire(series)!!
                    "${match.groupValues[1]}单${match.groupValues[2]}双"
                }
                series.matches(rulePattern("HH_\\d[DX]\\d[OE]")) -> {
                    // Group 2 picks 大 or 小, and group 4 picks 单 or 双, so "HH_1X4E" becomes "1小4双"
                    // and "HH_2D1O" becomes "2大1单".
                    val match = rulePattern("HH_(\\d)([DX])(\\d)([OE])").matchEntire(series)!!
                    "${match.groupValues[1]}${if (match.groupValues[2] == "D") "大" else "小"}" +
                        "${match.groupValues[3]}${if (match.groupValues[4] == "O") "单" else "双"}"
                }
                // Covers the HZ, HW and KD codes, so "R4" becomes "任4"; any other code starting
                // with R would also take this branch.
                series.startsWith("R") -> "任${series.removePrefix("R")}"
                else -> series
            }
        }
    }

    fun formLabel(form: String): String {
        return formLabels[form] ?: form
    }

    /**
     * Fixed forms return a constant without checking game or star, so an unsupported game only
     * fails on the fallback path. "CF" is the only form whose default depends on the game: fc3d at
     * star 3 gets "CF_NO".
     */
    fun defaultSeries(game: String, star: Int, form: String): String {
        // Only "YX" in formOrder reaches the fallback, taking the first YX series for that star:
        // "YX_AO" for 3, "YX_NN" for 4 and "YX_WW" for 5. An unknown form returns an empty string.
        return when (form) {
            "CF" -> if (game == "fc3d" && star == 3) "CF_NO" else "CF_YS"
            "LF" -> "LF_YS"
            "DX" -> "DX_Da"
            "DS" -> "DS_ODDN"
            "HH" -> "HH_1D2O"
            "HZ", "HW", "KD" -> "R2"
            "DM" -> "DM"
            else -> presets(game, star).firstOrNull { it.form == form }?.series.orEmpty()
        }
    }

    /*
     * Builds the option lists offered for a digit condition and tests numbers against a condition.
     * optionMetadata starts from baseOptionMetadata's positions, values and frequency range. It then
     * narrows the frequencies by enumerating digit strings of length star and keeping only frequencies
     * that occurrence actually reports for some string. The narrowed lists live in a shared concurrent
     * map, so the enumeration runs once per key. matches dispatches on condition.form to occurrence,
     * NativeDigitDesktopRules, or a combined value, base and frequency check.
     */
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

    /*
     * Counts how many ways a digit string satisfies a condition, picking the rule by the condition's
     * form and then by its series. The number is first parsed into digits, and the chosen positions
     * are turned into sorted zero-based indices inside the number. Most branches then build groups of
     * indices, through sourceGroups or combinations, and read each group's digits. A group counts when
     * its digits pass includesTarget against advanced.values and also pass the series test. Other
     * branches count single digits, delegate to the category and ratio helpers, or turn one matches
     * check into 0 or 1.
     */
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

    /*
     * Decides which digit strings pass a list of digit conditions and counts how often a condition
     * occurs within a number's digits. Each condition has a form code that picks a rule, and a series
     * string that selects the variant within that form. filter keeps a number only when every
     * condition matches. The occurrence helpers turn a form into a count: single digits, index groups,
     * or pairs, optionally narrowed by target digits and positions.
     */

    private fun includesTarget(targets:Set<Int>,values:List<Int>):Boolean{
        return targets.isEmpty() || values.any { it in targets }
    }

    private fun sourceGroups(values:List<Int>,positions:List<Int>,size:Int,mode:String="generic"):List<List<Int>>{
        return eligibleIndexGroups(values.size,size,positions,mode)
    }

    // Without targets: counts index groups whose digits all satisfy the predicate.
    // With targets: counts index pairs where one digit satisfies the predicate and the other is a target.
    private fun categoryOccurrence(targets:Set<Int>,positions:List<Int>,values:List<Int>,predicate:(Int)->Boolean):Int{
        // With no targets and no positions, each digit is tested on its own, so [1,4,6] with an
        // even predicate gives 2.
        if(targets.isEmpty() && positions.isEmpty()){
            return values.count(predicate)
        }
        if(targets.isEmpty()){
            val indices = if(positions.isEmpty()) values.indices.toList() else positions
            // Exactly two positions are counted one by one, so positions [0,3] give the groups [0]
            // and [3]. Otherwise two or fewer indices form a single group, and longer lists are
            // split into groups of three.
            val groups = if(indices.size<=2 && positions.size==2){
                indices.map { listOf(it) }
            }else if(indices.size<=2){
                listOf(indices)
            }else{
                combinations(indices,3)
            }
            return groups.count { group -> group.isNotEmpty() && group.all { predicate(values[it]) } }
        }
        return combinations(values.indices.toList(),2).count { pair ->
            pair.any { index ->
                if(positions.isNotEmpty() && index !in positions){
                    false
                }else{
                    val other = pair.first { it!=index }
                    // && binds tighter than ||, so a pair counts when either side satisfies the
                    // predicate while the other side is a target.
                    predicate(values[index]) && values[other] in targets || values[index] in targets && predicate(values[other])
                }
            }
        }
    }

    // The series encodes how many digits of a group satisfy the predicate and how many don't, e.g. "<prefix>_2D1X".
    private fun ratioOccurrence(condition:NativeDigitCondition,values:List<Int>,positions:List<Int>,targets:Set<Int>,prefix:String,predicate:(Int)->Boolean):Int{
        // matchEntire needs the whole series to fit the pattern, so any other series gives 0.
        val result = rulePattern(prefix+"_(\\d)D(\\d)[XS]").matchEntire(condition.series) ?: return 0
        val matching = result.groupValues[1].toInt()
        val notMatching = result.groupValues[2].toInt()
        // Groups have the size matching+notMatching; "_2D1X" looks at groups of three digits and
        // counts those with exactly two that satisfy the predicate.
        return sourceGroups(values,positions,matching+notMatching).count { group ->
            val selected = group.map { values[it] }
            selected.count(predicate)==matching
                && selected.count { !predicate(it) }==notMatching
                && includesTarget(targets,selected)
        }
    }

    fun filter(numbers:List<String>,conditions:List<NativeDigitCondition>,advanced:NativeDigitAdvancedSettings=NativeDigitAdvancedSettings()):List<String>{
        // Returning early keeps the input list as it is when there is nothing to test.
        if(conditions.isEmpty()){
            return numbers
        }
        return numbers.filter { number -> conditions.all { matches(number,it,advanced) } }
    }

    private fun valueMatches(values:List<Int>,form:String,targets:Set<Int>):Boolean{
        // Example: values [1,2] with targets {1} pass for LF, since one digit is a target, but
        // fail for forms that need every value to be a target.
        if(targets.isEmpty()){
            return true
        }
        return when(form){
            "LF" -> values.any { it in targets }
            "CF","DM","HW","HZ","KD" -> true
            else -> values.all { it in targets }
        }
    }

    private fun matchesBase(values:List<Int>,condition:NativeDigitCondition,targets:Set<Int>):Boolean{
        // A form not listed here never matches. DM also fails when no targets are given.
        return when(condition.form){
            "CF" -> repeatMatches(values,condition.series,targets)
            "DM" -> targets.isNotEmpty() && values.any { it in targets }
            "DS" -> parityMatches(values,condition.series)
            "DX" -> sizeMatches(values,condition.series,targets)
            "HH" -> mixedMatches(values,condition.series)
            "HW","HZ","KD" -> rangeMatches(values,condition.form,condition.series,targets)
            "LF" -> consecutiveMatches(values,condition.series,targets)
            "YX" -> shapeMatches(values,condition.series)
            else -> false
        }
    }

    private fun occurrence(values:List<Int>,condition:NativeDigitCondition,targets:Set<Int>):Int{
        // Forms without their own counting rule give 1 or 0, depending on whether matchesBase
        // holds.
        return when(condition.form){
            "DM" -> values.count { it in targets }
            "DX" -> when(condition.series){
                "DX_Da" -> values.count { it>=5 }
                "DX_Xi" -> values.count { it<5 }
                else -> if(matchesBase(values,condition,targets)) 1 else 0
            }
            "DS" -> when(condition.series){
                "DS_ODDN" -> values.count { it % 2 == 1 }
                "DS_EVEN" -> values.count { it % 2 == 0 }
                else -> if(matchesBase(values,condition,targets)) 1 else 0
            }
            "CF" -> {
                val counts = values.groupingBy { it }.eachCount()
                when(condition.series){
                "CF_02","CF_YS" -> combinations(values,2).count { it[0]==it[1] && (targets.isEmpty() || it[0] in targets) }
                "CF_NO" -> combinations(values,2).count { it[0]!=it[1] }
                else -> counts.count { it.value>1 && (targets.isEmpty() || it.key in targets) }
                }
            }
            "LF" -> if(condition.series=="LF_NO") noConsecutiveOccurrence(values,targets) else consecutiveRunSizes(values).size
            else -> if(matchesBase(values,condition,targets)) 1 else 0
        }
    }

    /*
     * Checks whether a list of digits fits a repeat pattern named by a series code such as CF_03,
     * CF_22, CF_NO or CF_YS. repeatRuleMatches applies the advanced settings (1-based positions,
     * target values and allowed frequencies) and relies on repeatMatches for the basic shape test.
     */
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

    /*
     * Decides whether a list of digits meets a repeat condition series (CF_ codes) or a consecutive
     * condition series (LF_ codes). Advanced settings can narrow the test with 1-based positions,
     * target values and allowed frequency counts. The advanced matchers first derive a count and check
     * it against the frequencies, then apply shape tests specific to each series. Footprint strings
     * reduce the digit multiplicities to text, so shapes are compared as strings.
     */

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

    /*
     * Evaluates digit-pattern conditions over a list of single digits, each condition named by a
     * series string. sizeMatches tests a plain list, with an optional target set that at least one
     * involved digit must belong to. sizeMatchesAdvanced applies the same series under a settings
     * object whose 1-based positions, values and frequencies narrow which digits take part and how
     * many matching groups are accepted. No state is kept: every check depends only on its arguments,
     * and 5 splits values into those at or above it and those below.
     */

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

    /*
     * Matches digit lists against rule series codes for order, parity and mixed size/parity rules, and
     * checks a value's role among the sorted digits. The advanced matchers turn one-based positions
     * from NativeDigitAdvancedSettings into sorted zero-based indices. They build candidate index
     * groups of the rule's size, count the groups that pass, and compare that count with the allowed
     * frequencies, or require at least one passing group when none are set. Series codes are parsed
     * with rulePattern, and groups come from combinations, anchorPairGroups and eligibleIndexGroups.
     */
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

    /*
     * Provides private predicates that test a list of digits against coded series strings, plus
     * helpers that build the index groups such tests run over. Each predicate parses its series,
     * either with a regex or by matching it against fixed codes, and enumerates subsets through
     * `combinations`. It returns true as soon as one subset fits. Nothing is stored between calls, so
     * the functions can be called in any order.
     */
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
