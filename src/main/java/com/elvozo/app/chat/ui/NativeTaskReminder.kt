/*
 * Carries a reminder's cycle, phase, stage, overdue flag and optional millisecond times.
 */
package com.elvozo.app.chat.ui

internal data class NativeTaskReminder(
    val cycle: Long,
    val phase: String,
    val firstAtMs: Long?,
    val escalationAtMs: Long?,
    val stage: String,
    val overdue: Boolean,
)
