/*
 * Bundles one game zone's trend groups, columns and draw rows, and its window is just the row
 * count.
 */
package com.elvozo.app.nativeapp

data class NativeTrendReport(
    val game: String,
    val zone: NativeOmissionZone,
    val groups: List<NativeTrendGroup>,
    val columns: List<NativeTrendColumn>,
    val rows: List<NativeTrendRow>
) {
    val window: Int get() = rows.size
}
