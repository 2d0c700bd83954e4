/*
 * Holds MA lines, EMA lines and BOLL settings, each defaulting to the NativeChartIndicatorData
 * defaults.
 */
package com.elvozo.app.nativeapp

data class NativeChartIndicatorSettings(
    val ma: List<NativeTechnicalLine> = NativeChartIndicatorData.DEFAULT_MA,
    val ema: List<NativeTechnicalLine> = NativeChartIndicatorData.DEFAULT_EMA,
    val boll: NativeBollSettings = NativeChartIndicatorData.DEFAULT_BOLL,
)
