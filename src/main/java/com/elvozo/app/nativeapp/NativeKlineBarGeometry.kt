/*
 * Holds a bar's rectangle as four float edges (left, top, right and bottom), compared by value.
 */
package com.elvozo.app.nativeapp

data class NativeKlineBarGeometry(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
