/*
 * Holds one immutable snapshot of account center settings, including nested notification, privacy
 * and marketing groups.
 */
package com.elvozo.app.nativeapp

/**
 * Being a data class, equality compares all seven fields, and copy() replaces single settings.
 */
data class NativeAccountCenterPreferences(
    val defaultLottery: String,
    val compactMode: Boolean,
    val rememberLastPage: Boolean,
    val syncFavorites: Boolean,
    val notifications: NativeAccountNotifications,
    val privacy: NativeAccountPrivacy,
    val marketing: NativeAccountMarketing,
)
