/*
 * Immutable zone definition: number range, draw count, and repeat and order flags.
 */
package com.elvozo.app.nativeapp

data class NativeCustomZone(
    val name: String,
    val min: Int,
    val max: Int,
    val drawCount: Int,
    val allowRepeat: Boolean,
    val orderMatters: Boolean
)
