/*
 * Wraps a list of NativeRoute values; as a data class, it compares snapshots by the list's
 * contents.
 */
package com.elvozo.app.nativeapp

data class NativeNavigationSnapshot(
    val stack: List<NativeRoute>,
)
