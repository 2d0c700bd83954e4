/*
 * Immutable value type for a user card: text fields, two nullable numeric ids and two boolean
 * flags.
 */
package com.elvozo.app.chat.ui

data class NativeQrUserCard(
    val elvozoId: String,
    val displayName: String,
    val relationship: String,
    val requestDirection: String,
    val userId: Long?,
    val conversationId: Long?,
    val canOpenConversation: Boolean,
    val canRequestFriend: Boolean,
)
