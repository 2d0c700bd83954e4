/*
 * Pairs one staff member's user id and name with a status string.
 */
package com.elvozo.app.chat.ui

internal data class NativeStaffEvaluationCandidate(
    val userId: Long,
    val name: String,
    val status: String
)
