/*
 * Holds a background-music asset's identifier, display name and length in seconds.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingBgmAsset(
    val id: String,
    val name: String,
    val durationSeconds: Double,
)
