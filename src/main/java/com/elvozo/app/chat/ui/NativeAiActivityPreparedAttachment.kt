/*
 * Validates a picked image, video or audio URI against its MIME type, reads at most 30 MiB of it
 * and uploads it as an AI asset, then waits for audio assets to be transcribed. Images get a
 * progressive JPEG preview, and videos get one made from their first frame. The result is a
 * five-element array: the preview, the saved preview (empty when there is no preview), the asset
 * id, the kind and the display name.
 */
package com.elvozo.app.chat.ui

import android.net.Uri
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.media.VideoSupport

private suspend fun NativeAiActivity.preparedAttachment(kind: String, uri: Uri): Array<String> {
    val accepted = "$kind/"
    val type = contentResolver.getType(uri).orEmpty()
    if (type.isNotBlank() && !type.startsWith(accepted)) {
        throw IllegalArgumentException("所选文件不是${if (kind == "video") "视频" else if (kind == "audio") "音频" else "图片"}")
    }
    val mime = type.ifBlank { if (kind == "video") "video/mp4" else if (kind == "audio") "audio/mp4" else "image/jpeg" }
    val name = attachmentDisplayName(
        uri,
        if (kind == "video") "AI聊天视频.mp4"
        else if (kind == "audio") "AI聊天录音.m4a"
        else "AI聊天图片.jpg"
    )
    // A null stream and an unreadable source both end in the same error, and the byte limit is 30
    // × 1024 × 1024 = 31,457,280.
    val bytes = contentResolver.openInputStream(uri)?.use { input ->
        NativePrivateImageData.boundedBytes(input, 30 * 1024 * 1024)
    } ?: throw IllegalStateException("素材无法读取")
    // Audio is uploaded for the "voice" purpose and everything else for "chat".
    val asset = ChatGraph.api.uploadAiAsset(bytes, mime, name, if (kind == "audio") "voice" else "chat")
    val readyAsset = if (kind == "audio") {
        // The asset id comes from the transcribed asset, which is requested by id and revision.
        ChatGraph.api.transcribeAiAsset(asset.getString("id"), asset.getLong("revision")).getJSONObject("asset")
    } else {
        asset
    }
    val progressiveJpeg = when (kind) {
        "image" -> NativeAiImageStorage.prepare(this, uri)
        // Videos are previewed through their first frame; both temporary files are removed afterwards.
        "video" -> {
            val source = VideoSupport.copyToCache(
                this,
                uri,
                name
            ) ?: throw IllegalStateException("视频无法读取")
            try {
                val frame =
                    VideoSupport.extractCover(this, uri, source)
                        ?: throw IllegalStateException("视频首帧无法读取")
                try {
                    NativeAiImageStorage.prepare(this, Uri.fromFile(frame))
                } finally {
                    frame.delete()
                }
            } finally {
                source.delete()
            }
        }
        else -> ""
    }
    return arrayOf(
        progressiveJpeg,
        progressiveJpeg.takeIf { it.isNotBlank() }?.let { imageStorage.save(it) }.orEmpty(),
        readyAsset.getString("id"),
        kind,
        name
    )
}
