/*
 * Builds the selectable conditions for the digit calculators of the games "pl3", "fc3d" and "pl5".
 * It pairs each form code with its series codes and a display label. Each star count of 3, 4 or 5
 * has its own table of series per form. presets turns the game into a star count, picks the
 * matching table and walks formOrder, so results are grouped by form in a fixed order. seriesLabel
 * gives a label for each series code, and defaultSeries picks a starting series per form.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.ConcurrentHashMap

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

    private val exactFrequencies = ConcurrentHashMap<String, List<Int>>()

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

}
