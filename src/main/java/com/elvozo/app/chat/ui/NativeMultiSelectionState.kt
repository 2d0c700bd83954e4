/*
 * Holds one reason per action, and null means the action is allowed.
 */
package com.elvozo.app.chat.ui

internal data class NativeMultiSelectionState(
    val recallReason: String?,
    val deleteReason: String?,
    val forwardReason: String?
)
