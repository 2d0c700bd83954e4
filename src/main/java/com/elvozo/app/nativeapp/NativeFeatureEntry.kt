/*
 * Immutable feature record with status; defaults make it catalog-visible and not owner-only.
 */
package com.elvozo.app.nativeapp

internal data class NativeFeatureEntry(
    val key: String,
    val name: String,
    val detail: String,
    val status: NativeFeatureStatus,
    val visibleInCatalog: Boolean = true,
    val ownerOnly: Boolean = false,
)
