/*
 * Pairs a display label with the list of workbench entries grouped under it.
 */
package com.elvozo.app.nativeapp

data class NativeStoreWorkbenchGroup(
    val label: String,
    val entries: List<NativeStoreWorkbenchEntry>,
)
