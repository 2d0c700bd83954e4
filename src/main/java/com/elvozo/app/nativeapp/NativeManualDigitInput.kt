/*
 * Validity flag with numbers, duplicate count and error text; numbers and error accept null but
 * default to empty.
 */
package com.elvozo.app.nativeapp

data class NativeManualDigitInput(
    val valid: Boolean,
    val numbers: List<String>? = emptyList(),
    val duplicateCount: Int = 0,
    val error: String? = "",
)
