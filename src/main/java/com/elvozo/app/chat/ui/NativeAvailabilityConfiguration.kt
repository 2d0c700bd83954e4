/*
 * Holds a versioned availability setup: enabled flag, mode, reply text, weekly hours and an
 * interval in seconds.
 */
package com.elvozo.app.chat.ui

data class NativeAvailabilityConfiguration(
    val version: Long,
    val enabled: Boolean,
    val mode: String,
    val replyText: String,
    val hours: List<NativeWeeklyHours>,
    val nextAvailableAt: String?,
    val intervalSeconds: Long,
)
