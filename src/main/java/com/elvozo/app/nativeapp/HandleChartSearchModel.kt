/*
 * Builds chart pattern input for a search query: a report is computed over the request with the
 * query's cutoff, then the pattern source receives it with the matching rows.
 */
package com.elvozo.app.nativeapp

internal suspend fun NativeChartActivity.buildGraphicInput(
    request: NativeLinkedChartRequest,
    query: NativeChartSearchQuery,
    mathKLineCount: Int,
    indicatorSettings: NativeChartIndicatorSettings
): NativeChartPatternInput {
    val periodReport = NativeKlineData.report(
        request.rows,
        request.game,
        request.zoneKey,
        request.rows.size,
        request.selectedNumber,
        request.threshold,
        request.matchMode,
        query.cutoff,
        request.condition
    )
    // take(cutoff + 1) keeps rows 0 through cutoff, so cutoff 9 gives ten rows.
    return NativeChartPatternSource.build(
        rows = request.rows.take(query.cutoff + 1),
        report = periodReport,
        window = mathKLineCount,
        indicators = indicatorSettings
    )
}
