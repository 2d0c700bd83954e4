package com.elvozo.app.nativeapp

/** One supplementary metric value. */
data class NativeSupplementaryCell(
    val hit: Boolean,
    val omission: Int
)
