/*
 * Immutable value holder for referral link fields; equality compares all seven properties.
 */
package com.elvozo.app.chat.ui

data class NativeReferralLink(
    val token: String,
    val audience: String,
    val registrationPath: String,
    val serviceKind: String,
    val serviceName: String,
    val storeId: Long?,
    val qualified: Boolean
)
