/*
 * Immutable feature record with status; defaults make it catalog-visible and not requiring sign-in.
 */
package com.elvozo.app.nativeapp

data class NativeFeatureEntry(
    val key: String,
    val title: String,
    val description: String,
    val status: NativeFeatureStatus,
    val visibleInCatalog: Boolean = true,
    val requiresAuthentication: Boolean = false,
)
