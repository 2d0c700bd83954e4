package com.elvozo.app.nativeapp

/**
 * include defaults to true, so a row counts unless explicitly excluded. hasSignal and
 * hasDisappearing carry the digit-push window flags of the row.
 */
data class NativeQuickRowEvaluation(
    val row: NativeDrawRow,
    val rawHitCount: Int,
    val include: Boolean = true,
    val hasSignal: Boolean = false,
    val hasDisappearing: Boolean = false,
)
