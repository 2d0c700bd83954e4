/*
 * Immutable four-Int value with generated equals, hashCode, copy and destructuring.
 */
package com.elvozo.app.nativeapp

data class Bounds(
    val hMin: Int,
    val hMax: Int,
    val rMin: Int,
    val rMax: Int,
)
