/*
 * Holds summary statistics for a draw sample: counts, sum range and average, plus per-zone
 * breakdowns.
 */
package com.elvozo.app.nativeapp

data class NativeCustomAnalysis(
    val sampleSize: Int,
    val requestedPeriods: Int,
    val totalDraws: Int,
    val averageSum: Double,
    val minimumSum: Double,
    val maximumSum: Double,
    val zones: List<NativeCustomAnalysisZone>
)
