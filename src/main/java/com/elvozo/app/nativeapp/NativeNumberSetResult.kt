/*
 * Outcome of calculate: valid and rejected groups, combined numbers, and error text, empty on
 * success.
 */
package com.elvozo.app.nativeapp

data class NativeNumberSetResult(
    val operation: NativeNumberSetOperation,
    val groups: List<NativeNumberGroup>,
    val numbers: List<Int>,
    val invalidGroups: List<NativeNumberGroup>,
    val error: String = "",
)
