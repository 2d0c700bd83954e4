/*
 * Turns one set of linked-chart settings into a single prepared result. It builds one report over
 * the widest window and optionally filters it by a search. It then cuts kline, omission and multi
 * sections that all end at the same clamped index. The window cache built from the searched report
 * supplies the omission and multi sections and is returned with them.
 */
package com.elvozo.app.nativeapp

import kotlin.math.max

internal data class NativeLinkedChartRequest(
    val rows: List<NativeDrawRow>,
    val game: String,
    val zoneKey: String,
    val klineWindow: Int,
    val omissionWindow: Int,
    val multiWindow: Int,
    val selectedNumber: Int,
    val threshold: Int,
    val matchMode: String,
    val endIndex: Int,
    val condition: NativeQuickIndicatorCondition?,
    val relationNumber: Int?,
    val search: NativeChartSearchQuery? = null,
    val kl8NumberHistory: NativeKlineData.Kl8NumberHistory? = null
) {
    fun prepare(): NativePreparedLinkedCharts {
        // Sized to the largest of the three windows so every section can be cut from one report;
        // windows 30, 50 and 20 give 50.
        val dataWindowSize = max(klineWindow, max(omissionWindow, multiWindow))
        // The precomputed KL8 history is only usable when it was built from these exact rows.
        val fullReport = if (
            kl8NumberHistory != null &&
                kl8NumberHistory.source === rows &&
                game == "kl8" &&
                zoneKey == "main" &&
                relationNumber == null &&
                condition?.kind == "lotto-set"
        ) {
            NativeKlineData.kl8NumberReport(kl8NumberHistory, dataWindowSize, condition)
        } else {
            // Built up to the last row, not the requested endIndex, which is applied only when the
            // sections are cut below.
            NativeKlineData.report(
                rows,
                game,
                zoneKey,
                dataWindowSize,
                selectedNumber,
                threshold,
                matchMode,
                endIndex = rows.lastIndex,
                condition = condition,
                relationNumber = relationNumber
            )
        }
        val searchResult = search?.let { NativeChartSearchData.analyze(rows, fullReport, it) }
        // Without a search, the full report is used unchanged.
        val searchedReport = searchResult?.let { NativeChartSearchData.apply(fullReport, it) } ?: fullReport
        // With 100 rows, an endIndex of 120 becomes 99; with no rows, lastIndex is -1, so the
        // range collapses to 0..0.
        val clampedEndIndex = endIndex.coerceIn(0, rows.lastIndex.coerceAtLeast(0))
        val klineReport = NativeKlineData.windowEndingAt(searchedReport, clampedEndIndex, klineWindow)
        val windowCache = NativeLinkedChartWindowCache.from(searchedReport)
        val omissionSection = windowCache.omissionAt(clampedEndIndex, omissionWindow)
        val multiSection = windowCache.multiAt(clampedEndIndex, multiWindow)
        return NativePreparedLinkedCharts(
            base = searchedReport,
            windowCache = windowCache,
            kline = klineReport,
            omission = omissionSection,
            multi = multiSection,
            searchResult = searchResult
        )
    }
}
