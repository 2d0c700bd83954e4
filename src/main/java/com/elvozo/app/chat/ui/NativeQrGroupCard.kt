/*
 * Group details for a QR result. The request and conversation ids may be absent.
 */
package com.elvozo.app.chat.ui

data class NativeQrGroupCard(
    val groupNumber: String,
    val title: String,
    val joinStatus: String,
    val requestId: Long?,
    val conversationId: Long?,
    val canOpenConversation: Boolean,
    val canApply: Boolean,
)
