/*
 * Describes one store action with its key, display texts and rollout state.
 */
package com.elvozo.app.nativeapp

internal data class NativeStoreAction(
    val key: String,
    val label: String,
    val description: String,
    val state: NativeStoreActionState,
)
