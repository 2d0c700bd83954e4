/*
 * Holds statistics for one value in a zone: hits, rate, omission and consecutive-run figures.
 */
package com.elvozo.app.nativeapp

data class NativeCustomAnalysisEntry(
    val value: Int,
    val hits: Int,
    val rate: Double,
    val currentOmission: Int,
    val maximumOmission: Int,
    val maximumConsecutive: Int
)
