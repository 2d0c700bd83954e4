/*
 * Turns each non-blank line of a KL8 notation into one comparison entry. The line becomes a
 * condition, the condition filters a main report over the history rows, and that report feeds the
 * entry's omission and multi-period series.
 */
package com.elvozo.app.nativeapp

internal suspend fun buildKl8Entries(
    notation: String,
    hitLimit: Int,
    flexible: Boolean,
    historyRows: List<NativeDrawRow>
): List<NativeQuickComparisonEntry> {
    return notation.lines()
        .filter(String::isNotBlank)
        .mapIndexed { index, line ->
            val number = index + 1
            val condition = NativeKl8ChartData.condition(line, hitLimit, flexible)
            val report = NativeKlineData.report(historyRows, "kl8", "main", 160, condition = condition)
            NativeQuickComparisonEntry(
                "第${number}注 · ${condition.label}",
                report,
                NativeLinkedChartData.omissionSeries(report),
                NativeMultiPeriodData.series(report),
                condition
            )
        }
}
