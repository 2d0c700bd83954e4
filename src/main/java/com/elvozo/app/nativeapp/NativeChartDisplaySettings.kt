/*
 * Holds four chart display switches; all default to on except showLayer.
 */
package com.elvozo.app.nativeapp

data class NativeChartDisplaySettings(
    val showOmission: Boolean = true,
    val showLayer: Boolean = false,
    val showDrawNumbers: Boolean = true,
    val showTrend: Boolean = true,
)
