/*
 * Holds one merchant verification application parsed from a JSON row, carrying store details,
 * masked contact fields, evidence upload flags and review timestamps.
 */
package com.elvozo.app.nativeapp.admin

/**
 * Evidence maps each evidence key to whether its file was uploaded.
 */
data class NativeMerchantVerification(
    val userId: Long,
    val displayName: String,
    val status: String,
    val reviewNote: String,
    val storeName: String,
    val storeNumber: String,
    val storeAddress: String,
    val storeContact: String,
    val phone: String,
    val identity: String,
    val licenseNumber: String,
    val terminalNumber: String,
    val evidence: Map<String, Boolean>,
    val updatedAt: String,
    val reviewedAt: String,
    val waitingHours: Long = 0,
)
