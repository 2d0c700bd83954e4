/*
 * Holds three band values (upper, middle and lower) as doubles, with value-based equality from the
 * data class.
 */
package com.elvozo.app.nativeapp

data class NativeKlineBand(
    val upper: Double,
    val middle: Double,
    val lower: Double,
)
