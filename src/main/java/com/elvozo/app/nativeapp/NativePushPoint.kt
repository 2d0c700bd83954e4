/*
 * Describes one period's row as an immutable value; its metrics field nests a NativePushMetrics,
 * so equality compares those measurements too.
 */
package com.elvozo.app.nativeapp

data class NativePushPoint(
    val period: String,
    val date: String,
    val draw: List<Int>,
    val targetValues: List<Int>,
    val trackable: Boolean,
    val qualified: Boolean,
    val hasSignal: Boolean,
    val pushed: Boolean,
    val windowSize: Int,
    val triggerPeriods: List<String>,
    val triggers: List<Int>,
    val counts: List<Int>,
    val differentCount: Int,
    val disappearing: List<Int>,
    val metrics: NativePushMetrics,
)
