/*
 * Immutable zone value holding a key, a name, and the integers minimum, maximum and pick.
 */
package com.elvozo.app.nativeapp

data class NativeRotationMatrixZone(
    val key: String,
    val name: String,
    val minimum: Int,
    val maximum: Int,
    val pick: Int,
)
