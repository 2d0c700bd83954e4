/*
 * Immutable filter settings for trend relations, defaulting to UNIVERSE source, the default
 * history window and empty number sets.
 */
package com.elvozo.app.nativeapp

data class NativeTrendRelationFilter(
    val source: NativeTrendRelationSource = NativeTrendRelationSource.UNIVERSE,
    val historyWindow: Int = NativeTrendRelationFilterData.DEFAULT_HISTORY,
    val customNumbers: Set<Int> = emptySet(),
    val resultNumbers: Set<Int> = emptySet(),
)
