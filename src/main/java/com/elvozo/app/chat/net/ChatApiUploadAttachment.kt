/*
 * Runs the original upload and, only when cover bytes exist, the preview upload concurrently. The
 * result is the preview's value, or null without a cover.
 */
package com.elvozo.app.chat.net

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** 原文与封面并行上传；先等待原文，再等待封面。 */
internal suspend fun ChatApi.uploadAttachment(
    cover: ByteArray?, ticket: JSONObject, file: File, mime: String,
    name: String, identity: AuthStore.Snapshot,
) = coroutineScope {
    val original = async { uploadOriginal(ticket, file, mime, name, identity) }
    val preview = cover?.let { async { uploadPreview(ticket, it, identity) } }
    original.await(); preview?.await()
}
