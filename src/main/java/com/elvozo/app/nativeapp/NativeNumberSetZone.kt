/*
 * Inclusive number range for one game area, with a key and display name.
 */
package com.elvozo.app.nativeapp

data class NativeNumberSetZone(
    val key: String,
    val name: String,
    val minimum: Int,
    val maximum: Int,
)
