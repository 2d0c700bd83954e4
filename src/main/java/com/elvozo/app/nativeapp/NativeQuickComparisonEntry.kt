package com.elvozo.app.nativeapp

/** 快选对比条目：标题、K 线、遗漏、多期数据，以及可选的指标条件。 */
data class NativeQuickComparisonEntry(
    val title: String,
    val kline: NativeKlineReport,
    val omission: NativeOmissionSeries,
    val multi: NativeMultiPeriodSeries,
    val condition: NativeQuickIndicatorCondition? = null,
)
