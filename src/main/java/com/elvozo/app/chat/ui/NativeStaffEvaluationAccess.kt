/*
 * Carries generate and team-view permissions, staff candidates, and the server clock in
 * milliseconds.
 */
package com.elvozo.app.chat.ui

internal data class NativeStaffEvaluationAccess(
    val canGenerate: Boolean,
    val canViewTeam: Boolean,
    val staff: List<NativeStaffEvaluationCandidate>,
    val serverNowMs: Long
)
