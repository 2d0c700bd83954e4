/*
 * Plain value pairing a numeric owner id with a label string.
 */
package com.elvozo.app.nativeapp

data class NativeStoreCreateOwner(
    val id: Long,
    val label: String,
)
