/*
 * Pairs a label with its row of cells for one statistic.
 */
package com.elvozo.app.nativeapp

data class NativeDesktopTrendStatistic(
    val label: String,
    val cells: List<NativeDesktopTrendCell>
)
