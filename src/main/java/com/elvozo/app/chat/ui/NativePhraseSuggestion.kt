/*
 * Immutable record of an id, label, text and version, compared field by field.
 */
package com.elvozo.app.chat.ui

internal data class NativePhraseSuggestion(
  val id: String,
  val label: String,
  val text: String,
  val version: Long,
)
