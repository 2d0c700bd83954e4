/*
 * Pairs a hit count with its exact probability and a flag marking whether that count is a hit.
 */
package com.elvozo.app.nativeapp

data class NativeQuickProbabilityBucket(
    val hitCount: Int,
    val exactProbability: Double,
    val isHit: Boolean,
)
