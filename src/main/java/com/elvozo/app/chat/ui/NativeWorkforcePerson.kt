/*
 * Holds one person's role, state with its source, availability and auto-reply text; declaredAt may
 * be null.
 */
package com.elvozo.app.chat.ui

internal data class NativeWorkforcePerson(
    val userId: Long,
    val displayName: String,
    val role: String,
    val state: String,
    val stateSource: String,
    val declaredAt: String?,
    val available: Boolean,
    val autoReply: String,
)
