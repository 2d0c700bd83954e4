/*
 * Bundles immutable per-row measurements: four boolean hit lists, two text labels, four integer
 * tallies and nested string spans.
 */
package com.elvozo.app.nativeapp

data class NativePushMetrics(
    val positionHits: List<Boolean>,
    val largeHits: List<Boolean>,
    val middleHits: List<Boolean>,
    val smallHits: List<Boolean>,
    val permutation: String,
    val groupType: String,
    val parityCount: Int,
    val sizeCount: Int,
    val sum: Int,
    val sumTail: Int,
    val targetSpans: List<List<String>>,
)
