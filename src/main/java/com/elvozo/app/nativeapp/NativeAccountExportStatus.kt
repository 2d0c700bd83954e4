/*
 * Immutable export-status value in which only the download URL may be null.
 */
package com.elvozo.app.nativeapp

data class NativeAccountExportStatus(
    val status: String,
    val downloadUrl: String?,
    val message: String,
)
