/*
 * Stores one indicator condition kept with a quick-pick record; every field except game, zoneKey,
 * kind and label has a default, so a condition can be built from those four alone.
 */
package com.elvozo.app.nativeapp

/** 快选记录保留的指标条件。 */
data class NativeQuickIndicatorCondition(
    val game: String,
    val zoneKey: String,
    val kind: String,
    val label: String,
    val selectedNumbers: Set<Int> = emptySet(),
    val star: Int = 0,
    val form: String = "",
    val series: String = "",
    val positions: Set<Int> = emptySet(),
    val values: Set<Int> = emptySet(),
    val frequencies: Set<Int> = emptySet(),
    val threshold: Int = 1,
    val matchMode: String = "above",
    val counts: Set<Int> = emptySet(),
    val lag: Int = 1,
    val pushMode: String = "",
    val pushDigit: Int = -1,
    val lottoConditions: List<NativeLottoSetRule> = emptyList(),
    val playPick: Int = 0,
    val observedNumber: Int = 0,
    val pastedNumbers: Set<String> = emptySet(),
) {
    /**
     * Smallest selected number, or 0 when the set is empty; for example {7, 3, 12} gives 3.
     */
    val primaryNumber: Int get() = selectedNumbers.minOrNull() ?: 0
}
