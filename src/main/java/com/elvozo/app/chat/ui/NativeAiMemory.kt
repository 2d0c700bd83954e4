package com.elvozo.app.chat.ui

/** One saved AI preference, as NativeAiPreferencesData.parse reads it from the server. */
internal data class NativeAiMemory(
    val id: Long,
    val key: String,
    val value: String,
    val source: String,
    val updatedAt: String?,
)
