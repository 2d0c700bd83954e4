package com.elvozo.app.nativeapp

/**
 * include defaults to true, so a row counts unless explicitly excluded.
 */
data class NativeQuickRowEvaluation(
    val row: NativeDrawRow,
    val rawHitCount: Int,
    val include: Boolean = true,
)
