/*
 * Locates a QR image by conversation, message and version, plus its SHA-256 string.
 */
package com.elvozo.app.chat.ui

data class NativeQrSource(
    val conversationId: Long,
    val messageId: Long,
    val version: Long,
    val imageSha256: String,
)
