package com.elvozo.app.nativeapp

/**
 * One parsed input line of the number-set tool: its in-range numbers (ascending, distinct), the
 * out-of-range ones, and status, the reason it is invalid ("" when valid).
 */
data class NativeNumberGroup(
    val line: Int,
    val numbers: List<Int>,
    val invalidNumbers: List<Int>,
    val valid: Boolean,
    val status: String,
) {
    /** The same reason under the name the number-set screen reads. */
    val error: String get() = status
}
