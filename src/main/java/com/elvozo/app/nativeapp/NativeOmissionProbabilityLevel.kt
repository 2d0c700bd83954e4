/*
 * Holds one omission probability level: key, label, multiplier, exact and whole period.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionProbabilityLevel(
    val key: String,
    val label: String,
    val multiplier: Int,
    val exactPeriod: Double,
    val period: Int,
)
