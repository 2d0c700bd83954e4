/*
 * Turns each non-blank line of the raw text into a comparison entry. The line and hit settings
 * become a chart condition, and that condition filters a report over the rows. The report then
 * feeds both the omission series and the multi-period series.
 */
package com.elvozo.app.nativeapp

fun kl8ToolEntries(raw: String, hit: Int, fixed: Boolean, rows: List<NativeDrawRow>): List<NativeQuickComparisonEntry> =
    raw.lines()
        .filter(String::isNotBlank)
        .mapIndexed { index, line ->
            val condition = NativeKl8ChartData.condition(line, hit, fixed)
            val report = NativeKlineData.report(rows, "kl8", "main", 160, condition = condition)
            // Numbering counts only non-blank lines, from 1, so for "a\n\nb" the entry for b is
            // labelled 2.
            NativeQuickComparisonEntry(
                "第${index + 1}注 · ${condition.label}",
                report,
                NativeLinkedChartData.omissionSeries(report),
                NativeMultiPeriodData.series(report),
                condition,
            )
        }
