/*
 * Immutable value type grouping an on/off flag, an integer period and a color string, with
 * generated equality and copy.
 */
package com.elvozo.app.nativeapp

data class NativeBollSettings(
    val enabled: Boolean,
    val period: Int,
    val color: String
)
