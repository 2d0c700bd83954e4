/*
 * One workbench entry as a data value; requiresStore defaults to true.
 */
package com.elvozo.app.nativeapp

data class NativeStoreWorkbenchEntry(
    val key: String,
    val label: String,
    val detail: String,
    val destination: NativeStoreWorkbenchDestination,
    val requiresStore: Boolean = true,
)
