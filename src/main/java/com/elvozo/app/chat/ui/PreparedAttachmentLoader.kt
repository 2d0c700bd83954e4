/*
 * Turns a content URI into an uploaded chat asset plus optional preview image data. It checks the
 * MIME type, reads the bytes and uploads them, and transcribes audio. For images or videos it
 * prepares a stored preview. Everything comes back as a five-string array that
 * PrepareAttachmentTask reads by position.
 */
package com.elvozo.app.chat.ui

import android.net.Uri
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.media.VideoSupport
import org.json.JSONObject

class PreparedAttachmentLoader(
    private val kind: String,
    private val activity: NativeAiActivity,
    private val uri: Uri
) {
    suspend fun prepare(): Array<String> {
        val prefix = "$kind/"
        val type = activity.contentResolver.getType(uri).orEmpty()
        // A missing type is accepted. For kind "video", a type of "image/png" fails here with an
        // IllegalArgumentException, and the task shows its message.
        require(type.isBlank() || type.startsWith(prefix)) {
            "所选文件不是${when (kind) {
                "video" -> "视频"
                "audio" -> "音频"
                else -> "图片"
            }}"
        }
        val mime = type.ifBlank {
            when (kind) {
                "video" -> "video/mp4"
                "audio" -> "audio/mp4"
                else -> "image/jpeg"
            }
        }
        val name = activity.attachmentDisplayName(
            uri,
            when (kind) {
                "video" -> "AI聊天视频.mp4"
                "audio" -> "AI聊天录音.m4a"
                else -> "AI聊天图片.jpg"
            }
        )
        val bytes = activity.contentResolver.openInputStream(uri)?.use {
            // Limit is 30 * 1024 * 1024 = 31,457,280 bytes. A null stream throws instead.
            NativePrivateImageData.boundedBytes(it, 30 * 1024 * 1024)
        } ?: throw IllegalStateException("素材无法读取")
        val api = ChatGraph.api
        val source = if (kind == "audio") "voice" else "chat"
        val asset: JSONObject = api.uploadAiAsset(bytes, mime, name, source)
        val ready = if (kind == "audio") {
            // Audio is transcribed using the uploaded id and revision, and the id is then read
            // from the returned asset.
            api.transcribeAiAsset(asset.getString("id"), asset.getLong("revision"))
                .getJSONObject("asset")
        } else asset
        val image = if (kind == "image") NativeAiImageStorage.prepare(activity, uri)
        else if (kind == "video") {
            val copy = VideoSupport.copyToCache(activity, uri, name)
                ?: throw IllegalStateException("视频无法读取")
            // Nested finally blocks delete the cover and the cached copy even when a later step
            // throws.
            try {
                val cover = VideoSupport.extractCover(activity, uri, copy)
                    ?: throw IllegalStateException("视频首帧无法读取")
                try { NativeAiImageStorage.prepare(activity, Uri.fromFile(cover)) }
                finally { cover.delete() }
            } finally { copy.delete() }
        } else ""
        val imageRef = image.takeIf { it.isNotBlank() }?.let(activity.imageStorage::save)
        return arrayOf(image, imageRef.orEmpty(), ready.getString("id"), kind, name)
    }
}
