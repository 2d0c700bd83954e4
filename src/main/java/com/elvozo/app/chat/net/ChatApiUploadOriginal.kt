package com.elvozo.app.chat.net

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** 按 upload 凭证上传原文件。 */
internal suspend fun ChatApi.uploadOriginal(
    ticket: JSONObject, file: File, mime: String, name: String, identity: AuthStore.Snapshot,
) = uploadToOss(
    ticket.getJSONObject("upload"), file.asRequestBody(mime.toMediaType()),
    name, identity,
)
