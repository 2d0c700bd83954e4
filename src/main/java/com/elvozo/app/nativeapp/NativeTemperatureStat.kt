/*
 * Pairs a number with its appearance count and its temperature tier.
 */
package com.elvozo.app.nativeapp

data class NativeTemperatureStat(
    val number: Int,
    val count: Int,
    val state: NativeTemperatureState,
)
