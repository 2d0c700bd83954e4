/*
 * Host-side handlers for picker actions: list-wide upload, refresh, retry and confirm, and
 * per-asset preview, manage and toggle.
 */
package com.elvozo.app.nativeapp.marketing

interface NativeMarketingAssetPickerCallbacks {
    fun onUploadAsset()
    fun onRefreshAssets()
    fun onRetryAssets()
    fun onConfirmAssets()
    fun onPreviewAsset(asset: NativeMarketingAsset)
    fun onManageAsset(asset: NativeMarketingAsset)
    fun onToggleAsset(asset: NativeMarketingAsset)
}
