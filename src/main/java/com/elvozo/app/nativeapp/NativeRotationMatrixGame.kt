/*
 * Immutable value grouping a game's key, display name and list of zones.
 */
package com.elvozo.app.nativeapp

data class NativeRotationMatrixGame(
    val key: String,
    val name: String,
    val zones: List<NativeRotationMatrixZone>,
)
