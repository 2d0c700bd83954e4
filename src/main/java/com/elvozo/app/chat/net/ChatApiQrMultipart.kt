/*
 * Posts a QR image as multipart form data to the inspect or resolve endpoint on the IO dispatcher,
 * then hands the request and identity to qrResponse. The path must be one of the two fixed
 * endpoints and the field keys must match it exactly. Otherwise require throws
 * IllegalArgumentException before any network work starts.
 */
package com.elvozo.app.chat.net

import com.elvozo.app.chat.ui.NativeLocalQrImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 只接受固定字段：inspect 不带字段，resolve 只带图片摘要与选项 id。 */
internal suspend fun ChatApi.qrMultipartRequest(
    path: String,
    fields: Map<String, String>,
    identity: AuthStore.Snapshot,
    image: NativeLocalQrImage,
): JSONObject = withContext(Dispatchers.IO) {
    require(
        path in setOf(
            "/api/business/qr/inspect", "/api/business/qr/resolve",
        )
    )
    // Inspect takes no fields, while resolve needs exactly imageSha256 and choiceId, with no extra
    // keys and none missing.
    require(
        fields.keys == if (path.endsWith("/inspect")) emptySet() else setOf(
            "imageSha256", "choiceId"
        )
    )
    // 传输前再次确认身份；copyBytes 得到的副本在 finally 中清零。
    if (!AuthStore.isCurrentIdentity(identity)) {
        throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新选择图片")
    }
    val bytes = image.copyBytes()
    try {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "image", if (image.mimeType == "image/png") "selected.png" else "selected.jpg",
                bytes.toRequestBody(image.mimeType.toMediaType())
            )
        fields.forEach { (key, value) -> body.addFormDataPart(key, value) }
        val request = Request.Builder().url(full(path)).header(
            "Authorization", "Bearer ${identity.token}"
        ).header("Cache-Control", "no-store").post(body.build()).build()
        qrResponse(request, identity)
    } finally {
        java.util.Arrays.fill(bytes, 0)
    }
}
