/*
 * Returns three windows ending at target: kline cut from base, omission and multi-period taken
 * from the cache, each sized by its own chart period's visible window.
 */
package com.elvozo.app.nativeapp

import kotlin.Triple

internal suspend fun NativeChartActivity.flushPreparedViewport(
    base: NativeKlineReport,
    target: Int,
    renderCache: NativeLinkedChartWindowCache
): Triple<NativeKlineReport, NativeOmissionSeries, NativeMultiPeriodSeries> {
    val rendered = NativeKlineData.windowEndingAt(base, target, chartVisibleWindow(chartPeriods.kline))
    return Triple(
        rendered,
        renderCache.omissionAt(target, chartVisibleWindow(chartPeriods.omission)),
        renderCache.multiAt(target, chartVisibleWindow(chartPeriods.multi))
    )
}
