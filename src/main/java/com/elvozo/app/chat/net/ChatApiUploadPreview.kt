package com.elvozo.app.chat.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 按 coverUpload 凭证上传 JPEG 封面。 */
internal suspend fun ChatApi.uploadPreview(
    ticket: JSONObject,
    bytes: ByteArray,
    identity: AuthStore.Snapshot,
) = uploadToOss(
    ticket.getJSONObject("coverUpload"),
    bytes.toRequestBody("image/jpeg".toMediaType()), "cover.jpg", identity
)
