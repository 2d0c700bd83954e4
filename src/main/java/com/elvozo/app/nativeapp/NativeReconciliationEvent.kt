/*
 * Holds one status-change entry decoded by parseEvents.
 */
package com.elvozo.app.nativeapp

internal data class NativeReconciliationEvent(
    val action: String,
    val fromStatus: String,
    val toStatus: String,
    val version: Int,
    val createdAt: String,
)
