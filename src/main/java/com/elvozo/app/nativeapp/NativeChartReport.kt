/*
 * Groups the statistics computed for one game, zone and window size.
 */
package com.elvozo.app.nativeapp

data class NativeChartReport(
    val game: String,
    val zone: NativeOmissionZone,
    val window: Int,
    val stats: List<NativeChartStat>
)
