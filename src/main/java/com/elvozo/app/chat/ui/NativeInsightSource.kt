/*
 * Immutable reference to a conversation message with optional creation and edit timestamps.
 */
package com.elvozo.app.chat.ui

data class NativeInsightSource(
    val conversationId: Long,
    val messageId: Long,
    val createdAt: String?,
    val editedAt: String?,
)
