/*
 * Snapshot the asset picker renders: its items plus loading, error and busy flags.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingAssetPickerState(
    val items: List<NativeMarketingAsset> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String = "",
    val busy: Boolean = false
)
