/*
 * Immutable record of a mode label, target digit, window size and three integer lists.
 */
package com.elvozo.app.nativeapp

data class NativeDesktopTrendFuture(val modeLabel: String, val targetDigit: Int, val windowSize: Int, val counts: List<Int>, val triggers: List<Int>, val disappearing: List<Int>)
