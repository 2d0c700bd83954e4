/*
 * Describes one message as a list row: identifiers, summary text, categories and a recalled flag.
 */
package com.elvozo.app.chat.ui

data class NativeStaffRecordRow(
    val messageId: Long,
    val conversationId: Long,
    val senderUserId: Long,
    val version: Long,
    val createdAt: String,
    val originalCoverage: String,
    val summary: String,
    val categories: List<String>,
    val recalled: Boolean
)
