/*
 * Immutable flags and counters, with value equality and copy() to change a single field.
 */
package com.elvozo.app.chat.ui

internal data class NativePhraseSettings(
  val enabled: Boolean,
  val learningEnabled: Boolean,
  val version: Long,
  val learningRevision: Long,
)
