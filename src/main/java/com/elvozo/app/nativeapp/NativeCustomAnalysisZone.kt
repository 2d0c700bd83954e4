/*
 * Pairs a named zone's draw count with its per-value statistic entries.
 */
package com.elvozo.app.nativeapp

data class NativeCustomAnalysisZone(
    val name: String,
    val drawCount: Int,
    val entries: List<NativeCustomAnalysisEntry>
)
