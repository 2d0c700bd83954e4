/*
 * Bundles a number set with its history and recent hit counts, z-scores, violation measures and
 * qualifying flag.
 */
package com.elvozo.app.nativeapp

data class NativeKl8ColdPlan(
    val numbers: List<Int>,
    val historyHitCount: Int,
    val recentHitCount: Int,
    val historyZ: Double,
    val recentZ: Double,
    val reboundScore: Double,
    val historyViolation: Int,
    val recentViolation: Int,
    val normalizedViolation: Double,
    val qualifies: Boolean,
)
