/*
 * Uploads picked media one Uri at a time. Each Uri is copied to a temp file on the IO dispatcher,
 * posted to the asset endpoint, and kept either as the single recording or as a visual asset.
 * Status labels are updated before and after the loop.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun onActivityResultUpload(activity: NativeMarketingVideoActivity, requestCode: Int, uris: List<Uri>) {
    val audio = requestCode == 502
    // Audio and owner-speaking mode allow one file, and other modes allow two.
    val max = if (audio || activity.modeKey() == "owner-speaking") 1 else 2
    require(uris.size in 1..max) { "当前模式最多选择${max}份素材" }
    // Request 501 replaces earlier visual assets, while other non-audio codes append.
    if (requestCode == 501) activity.assets.clear()
    activity.estimate = null
    activity.status.text = "正在上传并检查素材…"
    uris.forEach { uri ->
        val type = activity.contentResolver.getType(uri) ?: throw IllegalStateException("素材类型无法识别")
        val file = withContext(Dispatchers.IO) { copyAssetToFile(activity, uri) }
        try {
            val uploaded = activity.api.uploadFile(
                "/api/marketing-video/assets?name=${Uri.encode("店主素材")}",
                file,
                type,
            ) as JSONObject
            if (audio) {
                activity.audio = uploaded
                activity.recordingConfirm.isChecked = false
            } else {
                activity.assets.add(uploaded)
            }
        } finally {
            // The temp file is removed whether the upload succeeds or throws.
            file.delete()
        }
    }
    activity.materials.text = "已上传画面素材：${activity.assets.size}份；录音：${if (activity.audio == null) "未上传" else "已上传"}"
    activity.status.text = "素材已上传，请确认文案。"
}
