/*
 * Immutable bar for one draw period, holding hit data, start and end levels, optional probability,
 * drawn numbers and signal flags.
 */
package com.elvozo.app.nativeapp

data class NativeKlineBar(
    val period: String,
    val rawHitCount: Int,
    val isHit: Boolean,
    val magnitude: Double,
    val exactProbability: Double?,
    val start: Double,
    val end: Double,
    val drawNumbers: List<String> = emptyList(),
    val sourceIndex: Int = 0,
    val hasSignal: Boolean = false,
    val hasDisappearing: Boolean = false,
)
