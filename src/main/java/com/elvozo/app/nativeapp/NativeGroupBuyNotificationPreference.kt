/*
 * Immutable value grouping notification settings, compared and copied by all eight fields.
 */
package com.elvozo.app.nativeapp

/**
 * Mode and time fields stay raw strings, never parsed or checked here.
 */
data class NativeGroupBuyNotificationPreference(
    val mode: String,
    val mutedUntil: String,
    val digestMode: String,
    val quietStart: String,
    val quietEnd: String,
    val soundEnabled: Boolean,
    val pushEnabled: Boolean,
    val promotionEnabled: Boolean,
)
