/*
 * Deletes an uploaded background-music asset on the server, reloads the asset list into boot, and
 * refreshes the screen.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingBgmAsset

import org.json.JSONArray

internal suspend fun NativeProfessionalMarketingActivity.deleteBgmAsset(asset: NativeMarketingBgmAsset) {
    api.objectApi("/api/local/marketing-studio/bgm/${asset.id}", method = "DELETE", absolute = true)
    val response = api.objectApi("/api/local/marketing-studio/bgm", absolute = true)
    boot!!.put("bgmAssets", response.optJSONArray("assets") ?: JSONArray())
    // Deleting the active uploaded track resets the selection to no music.
    if (bgmMode() == "UPLOAD" && bgmObject().optString("assetId") == asset.id) {
        setBgmSelection("NONE")
    }
    dirty = true
    render()
    message("已删除")
}
