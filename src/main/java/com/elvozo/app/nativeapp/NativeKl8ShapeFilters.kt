/*
 * Holds shape filters for kl8 picks, where an empty set or a null bound sets no limit and a
 * consecutive minimum below 2 is ignored.
 */
package com.elvozo.app.nativeapp

data class NativeKl8ShapeFilters(
    val oddCounts: Set<Int> = emptySet(),
    val bigCounts: Set<Int> = emptySet(),
    val quarterCounts: List<Set<Int>> = List(4) { emptySet() },
    val sumMinimum: Int? = null,
    val sumMaximum: Int? = null,
    val consecutiveMinimum: Int = 0,
) {
    fun hasAnyFilter(): Boolean =
        oddCounts.isNotEmpty() ||
            bigCounts.isNotEmpty() ||
            quarterCounts.any { counts -> counts.isNotEmpty() } ||
            sumMinimum != null ||
            sumMaximum != null ||
            consecutiveMinimum >= 2

    // Only the sum bounds and the run-length minimum count here, not the odd, big or zone counts.
    fun hasPostFilters(): Boolean =
        sumMinimum != null || sumMaximum != null || consecutiveMinimum >= 2
}
