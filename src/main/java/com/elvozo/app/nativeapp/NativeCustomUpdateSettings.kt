/*
 * Immutable update-schedule settings, with times and the last error kept as plain strings.
 */
package com.elvozo.app.nativeapp

data class NativeCustomUpdateSettings(
    val enabled: Boolean,
    val intervalMinutes: Int,
    val nextUpdateAt: String,
    val lastSuccessAt: String,
    val lastError: String
)
