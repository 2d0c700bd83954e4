/*
 * Delegates hashing of the video file to NativeChatVideoData.fileHash.
 */
package com.elvozo.app.chat.data

import java.io.File

internal suspend fun videoActualHash(file: File): String = NativeChatVideoData.fileHash(file)
