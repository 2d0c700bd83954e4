/*
 * Holds a list of temperature stats for one game, omission zone and window value.
 */
package com.elvozo.app.nativeapp

data class NativeTemperatureReport(
    val game: String,
    val zone: NativeOmissionZone,
    val window: Int,
    val stats: List<NativeTemperatureStat>
)
