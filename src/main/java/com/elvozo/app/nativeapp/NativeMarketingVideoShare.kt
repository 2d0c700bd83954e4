/*
 * Downloads an asset, copies it through the share provider under a fixed display name, then opens
 * a system chooser to send it as MP4 video.
 */
package com.elvozo.app.nativeapp

import android.content.Intent

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import com.elvozo.app.ShareFileProvider

internal suspend fun NativeMarketingVideoActivity.shareMarketingVideo(asset: JSONObject) {
    // Every share uses the same cache path, unlike the per-id path used when saving.
    val temp = api.downloadToFile(asset.optString("downloadUrl"), File(cacheDir, "marketing-share.mp4"))
    val uri = withContext(Dispatchers.IO) {
        ShareFileProvider.copyShareFile(
            this@shareMarketingVideo,
            temp,
            "星澜坊-宣传视频.mp4"
        )
    }
    startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "分享宣传视频"
        )
    )
}
