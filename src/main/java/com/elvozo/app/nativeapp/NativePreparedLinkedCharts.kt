/*
 * Bundles a base kline report, window cache, kline report, omission and multi-period series, and
 * an optional search result.
 */
package com.elvozo.app.nativeapp

/**
 * searchResult defaults to null, so it can be built without a search; data-class equality compares
 * all six properties.
 */
data class NativePreparedLinkedCharts(
    val base: NativeKlineReport,
    val windowCache: NativeLinkedChartWindowCache,
    val kline: NativeKlineReport,
    val omission: NativeOmissionSeries,
    val multi: NativeMultiPeriodSeries,
    val searchResult: NativeChartSearchResult? = null
)
