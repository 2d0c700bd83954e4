/*
 * Holds one group-file message's metadata and derives from it a video flag and a download file
 * name that contains no path separators.
 */
package com.elvozo.app.chat.ui

data class NativeGroupFile(
    val messageId: Long,
    val name: String,
    val sizeBytes: Long,
    val mime: String,
    val messageType: String,
    val durationSeconds: Int,
    val createdAt: String,
    val senderName: String,
    val attachmentUrl: String,
) {
    val isVideo: Boolean
        get() = messageType == "video"

    /**
     * Slashes and backslashes become underscores, so "a/b" yields "a_b"; a blank result or that
     * exact literal falls back to messageId, e.g. "群文件_42".
     */
    val downloadName: String
        get() = name
            .replace(Regex("""[\\/]"""), "_")
            .trim()
            .takeIf { it.isNotBlank() && it != "未命名文件" }
            ?: "群文件_$messageId"
}
