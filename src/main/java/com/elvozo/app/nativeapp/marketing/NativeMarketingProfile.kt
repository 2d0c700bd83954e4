/*
 * Immutable display data for one marketing profile, including whether it is selected and its
 * status label.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingProfile(
    val id: String,
    val name: String,
    val kind: String,
    val previewPath: String,
    val selected: Boolean,
    val statusLabel: String,
)
