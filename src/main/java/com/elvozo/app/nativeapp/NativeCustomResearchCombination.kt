/*
 * Holds one combination-search result: totals, match count and ratio, and a possibly truncated
 * preview.
 */
package com.elvozo.app.nativeapp

data class NativeCustomResearchCombination(
    val totalSpace: String,
    val evaluated: Long,
    val matched: String,
    val exact: Boolean,
    val matchedRatio: Double,
    val preview: List<List<List<Int>>>,
    val previewCount: Int,
    val previewTruncated: Boolean
)
