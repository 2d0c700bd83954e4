/*
 * Holds the outcome of a shrink calculation, where cost is remaining times the unit cost.
 */
package com.elvozo.app.nativeapp

data class NativeShrinkResult(
    val game: NativeShrinkGame,
    val candidateCount: Int,
    val killed: Set<Int>,
    val remaining: Long,
    val cost: Long,
)
