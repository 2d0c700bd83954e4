/*
 * Holds one user's AI assistant settings and stored memories, as built by
 * NativeAiPreferencesData.parse.
 */
package com.elvozo.app.chat.ui

internal data class NativeAiPreferences(
    val subjectKey: String,
    val memoryEnabled: Boolean,
    val learningEnabled: Boolean,
    val revision: Long,
    val webSearchEnabled: Boolean,
    val preferredTone: String,
    val responseLength: String,
    val voiceEnabled: Boolean,
    val memories: List<NativeAiMemory>
)
