/*
 * Holds an optional period together with an x, y position.
 */
package com.elvozo.app.nativeapp

data class NativeChartContextRequest(
    val period: String?,
    val x: Float,
    val y: Float
)
