/*
 * Builds the text of a chart header from a condition label, a theoretical period, the current and
 * all-history maximum omission, and a probability. The segments are returned in a fixed order, and
 * the painter colours them by even or odd position. The probability is shown as a percentage with
 * its trailing zeros trimmed.
 */
package com.elvozo.app.nativeapp

import java.util.Locale
import kotlin.math.abs

data class NativeChartHeaderModel(
    val conditionLabel: String,
    val theoreticalPeriod: Int?,
    val currentOmission: Int,
    val maximumHistory: Int,
    val probability: Double
) {
    fun segments(chartName: String): List<String> = listOf(
        "$chartName · $conditionLabel",
        if (theoreticalPeriod != null) "理论周期：${theoreticalPeriod}期" else "理论周期：不可计算",
        "当前遗漏：$currentOmission",
        "全部历史最大遗漏：$maximumHistory",
        "概率：${formatProbability(probability)}"
    )

    fun text(chartName: String) = segments(chartName).joinToString("  ")

    private fun formatProbability(value: Double): String {
        // Non-finite values (NaN, infinity) are shown as 0%.
        val percent = if (abs(value) <= Double.MAX_VALUE) value.coerceAtLeast(0.0) * 100 else 0.0
        // More decimals are kept for smaller percentages. For example, 0.123 gives 12.3, formatted
        // with 3 digits as "12.300" and trimmed to "12.3%". A value of 0 gives "0.00000000", which
        // trims to "0%".
        val digits = when {
            percent >= 1.0 -> 3
            percent >= 0.01 -> 5
            else -> 8
        }
        return "%.${digits}f".format(Locale.US, percent).trimEnd('0').trimEnd('.') + "%"
    }
}
