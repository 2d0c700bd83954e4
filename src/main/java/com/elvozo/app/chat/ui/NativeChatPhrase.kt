/*
 * Immutable phrase record in which recordId and storeId may be null; the generated equals compares
 * every field, version included.
 */
package com.elvozo.app.chat.ui

internal data class NativeChatPhrase(
    val id: String,
    val recordId: Long?,
    val scope: String,
    val storeId: Long?,
    val scene: String,
    val label: String,
    val text: String,
    val trigger: String,
    val enabled: Boolean,
    val version: Long,
    val requiresFactConfirmation: Boolean,
)
