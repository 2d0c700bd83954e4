/*
 * Immutable notification settings: five Boolean category flags plus quiet-hours settings.
 */
package com.elvozo.app.nativeapp

data class NativeAccountNotifications(
    val system: Boolean,
    val permissionReview: Boolean,
    val security: Boolean,
    val contentUpdate: Boolean,
    val order: Boolean,
    val quietHoursEnabled: Boolean,
    val quietStart: String,
    val quietEnd: String,
)
