/*
 * Holds a merchant's numeric id, display name and license number.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyMerchant(
    val id: Long,
    val displayName: String,
    val licenseNumber: String
)
