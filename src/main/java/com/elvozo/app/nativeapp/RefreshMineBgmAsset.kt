/*
 * Deletes a user's uploaded music asset, reloads the list, and hands the caller an updated
 * selection plus asset list before re-rendering.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.nativeapp.marketing.NativeMarketingBgmAsset
import com.elvozo.app.nativeapp.marketing.NativeMarketingJsonMapper

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.refreshMineBgmAsset(
    asset: NativeMarketingBgmAsset,
    selected: JSONObject,
    onChanged: (JSONObject, List<NativeMarketingBgmAsset>) -> Unit,
) {
    api.objectApi("/api/local/marketing-studio/bgm/${asset.id}", method = "DELETE", absolute = true)
    val response = api.objectApi("/api/local/marketing-studio/bgm", absolute = true)
    boot!!.put("bgmAssets", response.optJSONArray("assets") ?: JSONArray())
    val assets = NativeMarketingJsonMapper.bgmAssets(boot!!)
    // A selection that points at the deleted asset becomes no music; otherwise a fresh copy is
    // made from the JSON text so the caller never shares the original object.
    val nextSelected = if (selected.optString("assetId") == asset.id) {
        bgmValue("NONE")
    } else {
        JSONObject(selected.toString())
    }
    onChanged(nextSelected, assets)
    render()
}
