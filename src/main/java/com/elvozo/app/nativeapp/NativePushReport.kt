/*
 * Collects the NativePushPoint rows for one game alongside summary values; data-class equality
 * compares every row and field.
 */
package com.elvozo.app.nativeapp

data class NativePushReport(
    val game: String,
    val width: Int,
    val positions: List<Int>,
    val mode: String,
    val targetDigit: Int,
    val rows: List<NativePushPoint>,
    val currentWindowSize: Int,
    val currentTriggers: List<Int>,
    val currentDisappearing: List<Int>,
    val signalCount: Int,
    val pushHitCount: Int,
)
