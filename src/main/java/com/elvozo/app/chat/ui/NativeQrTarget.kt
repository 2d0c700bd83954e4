/*
 * Where a QR code leads. The url, the conversation and both cards are optional.
 */
package com.elvozo.app.chat.ui

data class NativeQrTarget(
    val kind: String,
    val conversationId: Long?,
    val url: String?,
    val displayLabel: String,
    val userCard: NativeQrUserCard? = null,
    val groupCard: NativeQrGroupCard? = null,
)
