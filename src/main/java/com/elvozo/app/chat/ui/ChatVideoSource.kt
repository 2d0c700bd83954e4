/*
 * Where a chat video plays from: a signed remote URL or the locally cached file.
 */
package com.elvozo.app.chat.ui

import android.net.Uri
import java.io.File

sealed class ChatVideoSource {
    abstract val uri: Uri

    data class Remote(val url: String) : ChatVideoSource() {
        override val uri: Uri get() = Uri.parse(url)
    }

    data class Local(val file: File) : ChatVideoSource() {
        override val uri: Uri get() = Uri.fromFile(file)
    }
}
