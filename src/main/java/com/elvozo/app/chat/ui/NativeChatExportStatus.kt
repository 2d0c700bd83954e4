/*
 * Immutable value holder for a status string, error text and download URL, compared by value.
 */
package com.elvozo.app.chat.ui

internal data class NativeChatExportStatus(
    val status: String,
    val error: String,
    val downloadUrl: String,
)
