/*
 * Downloads an asset to a cache file named by its id, copies it to the album on the IO dispatcher,
 * then updates the status text.
 */
package com.elvozo.app.nativeapp

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun NativeMarketingVideoActivity.saveMarketingVideo(asset: JSONObject) {
    val temp = api.downloadToFile(
        asset.optString("downloadUrl"),
        File(cacheDir, "marketing-export-${asset.optString("id")}.mp4")
    )
    withContext(Dispatchers.IO) {
        copyVideoToAlbum(this@saveMarketingVideo, temp)
    }
    status.text = "视频已保存到相册：Movies/星澜坊"
}
