package com.elvozo.app.nativeapp

/**
 * hitRate is stored as given, not derived here from hitCount and sampleSize.
 */
data class NativeCustomResearchSummary(
    val sampleSize: Int,
    val hitCount: Int,
    val hitRate: Double,
    val currentOmission: Int,
    val maximumOmission: Int,
    val maximumConsecutive: Int,
    val recentHitRate: Double,
)
