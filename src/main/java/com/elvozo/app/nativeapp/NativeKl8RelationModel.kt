/*
 * Read-only result holding a core set of ints, a lag, match, pending and incomplete counts, and
 * lists of records and rankings.
 */
package com.elvozo.app.nativeapp

data class NativeKl8RelationModel(
    val core: Set<Int>,
    val lag: Int,
    val matches: Int,
    val pending: Int,
    val incomplete: Int,
    val records: List<NativeKl8RelationRecord>,
    val ranking: List<NativeKl8RelationRank>,
)
