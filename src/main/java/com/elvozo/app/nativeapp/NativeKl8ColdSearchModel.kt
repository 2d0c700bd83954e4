/*
 * Immutable result of one cold search: the settings used, period counts and bounds for the history
 * and recent windows, their means, and the chosen plans and candidates.
 */
package com.elvozo.app.nativeapp

/**
 * Period bounds are nullable while counts are plain Ints, so callers must handle missing start or
 * end periods.
 */
data class NativeKl8ColdSearchModel(
    val settings: NativeKl8ColdSearchSettings,
    val historyPeriodCount: Int,
    val historyStartPeriod: String?,
    val historyEndPeriod: String?,
    val recentPeriodCount: Int,
    val recentStartPeriod: String?,
    val recentEndPeriod: String?,
    val historyMean: Double,
    val recentMean: Double,
    val theoreticalProbability: Double,
    val thresholdValid: Boolean,
    val evaluationCount: Int,
    val minimumPlanReplacements: Int,
    val alternatives: List<NativeKl8ColdPlan>,
    val candidates: List<NativeKl8ColdCandidate>
)
