package com.elvozo.app.chat.ui

/** The result of clearing learned AI preferences: the profile after the clear and what was kept. */
internal data class NativeAiLearningClear(
    val preferences: NativeAiPreferences,
    val clearedDerivedCount: Long,
    val retainedManualCount: Long,
    val retainedLegacyCount: Long,
    val retainedLegacyReason: String,
    val replayed: Boolean,
)
