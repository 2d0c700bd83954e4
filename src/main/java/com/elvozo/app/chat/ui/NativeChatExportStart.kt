/*
 * Holds an id and a status string as an immutable data class with value-based equality and copy.
 */
package com.elvozo.app.chat.ui

data class NativeChatExportStart(
    val id: Long,
    val status: String,
)
