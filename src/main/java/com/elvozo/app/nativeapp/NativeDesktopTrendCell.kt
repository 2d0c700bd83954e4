/*
 * Holds one trend-chart cell's display state: hit flag, text, omission count and rendering flags.
 */
package com.elvozo.app.nativeapp

data class NativeDesktopTrendCell(
    val hit: Boolean,
    val text: String,
    val omission: Int?,
    val available: Boolean = true,
    val repeat: Int = 0,
    val focused: Boolean = true,
    val disappearing: Boolean = false,
)
