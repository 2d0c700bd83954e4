/*
 * Immutable settings value holding two flags, a keyword list and paired answer strings, compared
 * by value.
 */
package com.elvozo.app.chat.ui

internal data class NativeBotSettings(
    val enabled: Boolean,
    val internalIds: Boolean,
    val keywords: List<String>,
    val answers: List<Pair<String, String>>,
    val humanPaused: Boolean,
)
