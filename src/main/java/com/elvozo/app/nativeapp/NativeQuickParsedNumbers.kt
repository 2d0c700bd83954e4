/*
 * Immutable result holding an integer set, rejected strings and a duplicate count.
 */
package com.elvozo.app.nativeapp

data class NativeQuickParsedNumbers(
    val numbers: Set<Int>,
    val rejected: List<String>,
    val duplicates: Int,
)
