/*
 * Holds a list of phrase suggestions together with a learning revision number.
 */
package com.elvozo.app.chat.ui

internal data class NativePhraseCandidates(
    val items: List<NativePhraseSuggestion>,
    val learningRevision: Long,
)
