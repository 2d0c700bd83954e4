/*
 * Immutable data class bundling live rooms, channels, capabilities and a notice text into one
 * value.
 */
package com.elvozo.app.nativeapp

data class NativeLiveSnapshot(
    val rooms: List<NativeLiveRoom>,
    val channels: List<NativeLiveChannel>,
    val capabilities: NativeLiveCapabilities,
    val notice: String,
)
