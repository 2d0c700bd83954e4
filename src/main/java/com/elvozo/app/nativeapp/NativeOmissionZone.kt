/*
 * Groups a key and name with minimum, maximum, offset and draw count in one immutable value.
 */
package com.elvozo.app.nativeapp

data class NativeOmissionZone(
    val key: String,
    val name: String,
    val minimum: Int,
    val maximum: Int,
    val offset: Int,
    val drawCount: Int,
)
