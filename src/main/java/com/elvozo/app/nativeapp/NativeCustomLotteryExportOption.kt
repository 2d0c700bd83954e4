/*
 * Groups one export choice's format, file extension, MIME type and label as four strings.
 */
package com.elvozo.app.nativeapp

data class NativeCustomLotteryExportOption(
    val format: String,
    val extension: String,
    val mimeType: String,
    val label: String,
)
