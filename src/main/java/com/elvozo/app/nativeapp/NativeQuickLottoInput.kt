/*
 * Immutable pair of integer-set groups and error strings, compared by value.
 */
package com.elvozo.app.nativeapp

data class NativeQuickLottoInput(
    val groups: List<Set<Int>>,
    val errors: List<String>,
)
