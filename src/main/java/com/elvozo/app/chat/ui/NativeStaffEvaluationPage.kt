/*
 * Bundles a list of reports with a nullable nextBeforeId, two boolean flags and serverNowMs.
 */
package com.elvozo.app.chat.ui

data class NativeStaffEvaluationPage(
    val reports: List<NativeStaffEvaluationReport>,
    val nextBeforeId: Long?,
    val canGenerate: Boolean,
    val canViewTeam: Boolean,
    val serverNowMs: Long
)
