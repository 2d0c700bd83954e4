/*
 * Pairs a systemAdmin flag with a list of NativeStoreCreateOwner entries.
 */
package com.elvozo.app.nativeapp

data class NativeStoreCreateContext(
    val systemAdmin: Boolean,
    val owners: List<NativeStoreCreateOwner>,
)
