/*
 * Immutable labelled number set, hitCount defaulting to 1, requestedHit optional.
 */
package com.elvozo.app.nativeapp

data class NativeQuickNumberGroup(
    val label: String,
    val numbers: Set<Int>,
    val hitCount: Int = 1,
    val requestedHit: Int? = null,
)
