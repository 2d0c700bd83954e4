/*
 * Bundles a lottery summary with draw and scenario lists, update settings and a notice string as
 * one data class value.
 */
package com.elvozo.app.nativeapp

data class NativeCustomLotteryDetail(
    val lottery: NativeCustomLotterySummary,
    val draws: List<NativeCustomDraw>,
    val scenarios: List<NativeCustomResearchScenario>,
    val settings: NativeCustomUpdateSettings,
    val notice: String
)
