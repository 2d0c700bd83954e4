/*
 * Holds one period's miss count and hit flag in an omission chart series.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionPoint(
    val period: String,
    val date: String,
    val omission: Int,
    val hit: Boolean,
    val hasSignal: Boolean = false,
    val hasDisappearing: Boolean = false,
)
