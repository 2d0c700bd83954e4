/*
 * Saves a video file to Downloads through FileSaver, labelled with the MP4 MIME type.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.chat.media.FileSaver
import java.io.File

private suspend fun NativeProfessionalMarketingActivity.saveVideoToDownloads(file: File, name: String) = FileSaver.saveToDownloads(this, file, name, "video/mp4")
