/*
 * Computes a content hash of a video file through NativeChatVideoData.
 */
package com.elvozo.app.chat.data

import java.io.File

internal suspend fun videoDigest(file: File): String =
    NativeChatVideoData.fileHash(file)
