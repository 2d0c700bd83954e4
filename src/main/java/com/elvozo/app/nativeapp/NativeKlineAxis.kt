/*
 * Holds an axis's minimum, maximum, range and center values.
 */
package com.elvozo.app.nativeapp

data class NativeKlineAxis(val minimum: Double, val maximum: Double, val range: Double, val center: Double)
