/*
 * Bundles one output line's text with its flags, size and height.
 */
package com.elvozo.app.nativeapp

private data class NativeCalculatorActivityOutputLine(
    val text: String,
    val core: Boolean,
    val blank: Boolean,
    val size: Float,
    val height: Int
)
