/*
 * Immutable value for one timeline period: its zones' number lists, hit flag, omission count,
 * rolling rate and open, close, high and low values.
 */
package com.elvozo.app.nativeapp

data class NativeCustomResearchTimelineRow(
    val period: String,
    val date: String,
    val zones: List<List<Int>>,
    val hit: Boolean,
    val omission: Int,
    val rollingRate: Double,
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double
)
