/*
 * Flags for whether a record allows edit, submit, review and unlock actions.
 */
package com.elvozo.app.nativeapp

internal data class NativeReconciliationPermissions(
    val canEdit: Boolean,
    val canSubmit: Boolean,
    val canReview: Boolean,
    val canUnlock: Boolean
)
