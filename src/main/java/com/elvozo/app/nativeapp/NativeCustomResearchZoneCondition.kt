/*
 * Immutable filter with included and excluded numbers, hit bounds and per-position values.
 */
package com.elvozo.app.nativeapp

data class NativeCustomResearchZoneCondition(
    val include: List<Int>,
    val exclude: List<Int>,
    val hitMin: Int,
    val hitMax: Int,
    val positionValues: List<List<Int>>
)
