/*
 * Immutable record tying one phrase item to a conversation id, text, fact-confirmation flag and
 * learning revision.
 */
package com.elvozo.app.chat.ui

internal data class NativePhraseResolution(
  val item: NativeChatPhrase,
  val conversationId: Long,
  val text: String,
  val requiresFactConfirmation: Boolean,
  val learningRevision: Long,
)
