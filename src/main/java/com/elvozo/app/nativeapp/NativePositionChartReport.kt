/*
 * Bundles a game string, a width and a list of trend rows, visible only inside its module.
 */
package com.elvozo.app.nativeapp

internal data class NativePositionChartReport(val game: String, val width: Int, val rows: List<NativeTrendRow>)
