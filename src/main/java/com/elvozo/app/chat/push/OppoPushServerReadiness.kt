/*
 * Holds one parsed server readiness report; both strings are null when blank.
 */
package com.elvozo.app.chat.push

internal data class OppoPushServerReadiness(
    val serverConfigured: Boolean,
    val registeredDevices: Int,
    val currentDeviceRegistered: Boolean,
    val deliveryReady: Boolean,
    val latestAppVersion: String?,
    val lastSeenAt: String?,
)
