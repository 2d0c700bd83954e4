package com.elvozo.app.nativeapp

/**
 * 原生走势图设置的运行时状态。
 */
data class NativeChartSettings(
    val periods: NativeChartPeriods = NativeChartPeriods(),
    val display: NativeChartDisplaySettings = NativeChartDisplaySettings(),
    val indicators: NativeChartIndicatorSettings = NativeChartIndicatorSettings()
)
