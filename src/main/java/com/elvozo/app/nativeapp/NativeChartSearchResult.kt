/*
 * Bundles a chart search query with its matched indices, optional probability and summary text.
 */
package com.elvozo.app.nativeapp

data class NativeChartSearchResult(
    val query: NativeChartSearchQuery,
    val indices: List<Int>,
    val probability: Double?,
    val summary: String
)
