/*
 * Saves a file to Downloads through FileSaver, returning FileSaver's nullable string result.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.media.FileSaver
import java.io.File

class SaveFileToDownloadsTask(
    private val activity: ChatActivity,
    private val file: File,
    private val name: String,
    private val mime: String
) {
    fun run(): String? = FileSaver.saveToDownloads(activity, file, name, mime)
}
