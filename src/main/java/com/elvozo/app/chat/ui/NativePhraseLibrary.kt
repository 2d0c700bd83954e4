/*
 * Immutable record grouping a phrase list with its settings and capabilities.
 */
package com.elvozo.app.chat.ui

internal data class NativePhraseLibrary(
  val items: List<NativeChatPhrase>,
  val settings: NativePhraseSettings,
  val capabilities: NativePhraseCapabilities,
)
