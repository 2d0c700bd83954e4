/*
 * Immutable record pairing phrase settings with a learning revision, cleared usage count and
 * replay flag.
 */
package com.elvozo.app.chat.ui

internal data class NativePhraseLearningClear(
  val settings: NativePhraseSettings,
  val learningRevision: Long,
  val clearedUsageCount: Long,
  val replayed: Boolean,
)
