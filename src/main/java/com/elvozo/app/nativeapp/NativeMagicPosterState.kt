/*
 * Immutable bundle of a NativeMagicEntry with target and source periods, date, string values and
 * focus digits.
 */
package com.elvozo.app.nativeapp

data class NativeMagicPosterState(
    val entry: NativeMagicEntry,
    val targetPeriod: String,
    val sourcePeriod: String,
    val date: String,
    val values: List<String>,
    val focusDigits: List<Int>,
)
