/*
 * Gathers one game's span rows with tallies of spans and of even, odd and consecutive rows.
 */
package com.elvozo.app.nativeapp

data class NativeSpanReport(
    val game: String,
    val width: Int,
    val positions: List<Int>,
    val rows: List<NativeSpanPoint>,
    val spanCounts: List<Int>,
    val evenCount: Int,
    val oddCount: Int,
    val consecutiveCount: Int,
)
