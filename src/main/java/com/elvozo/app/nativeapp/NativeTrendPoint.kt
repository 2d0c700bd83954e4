/*
 * Immutable value pairing a hit flag with an integer omission.
 */
package com.elvozo.app.nativeapp

data class NativeTrendPoint(
    val hit: Boolean,
    val omission: Int,
)
