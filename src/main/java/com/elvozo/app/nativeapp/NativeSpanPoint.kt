/*
 * Holds one period's row for a span view: the draw, the chosen positions and selected numbers, the
 * span, parity and consecutive flags, and the matching omission cells.
 */
package com.elvozo.app.nativeapp

data class NativeSpanPoint(
    val period: String,
    val date: String,
    val draw: List<Int>,
    val positions: List<Int>,
    val selected: List<Int>,
    val span: Int,
    val parity: String,
    val consecutive: Boolean,
    val omissions: List<NativeSupplementaryCell>,
    val parityOmissions: Map<String, NativeSupplementaryCell>,
    val consecutiveOmission: NativeSupplementaryCell,
)
