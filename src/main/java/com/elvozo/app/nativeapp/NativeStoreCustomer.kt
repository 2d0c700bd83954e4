/*
 * Holds one store customer's profile, contact details, tags and consent record as an immutable
 * value.
 */
package com.elvozo.app.nativeapp

/**
 * linkedUserId may be null, and fieldPermissions falls back to a default-constructed
 * NativeCustomerFieldPermissions when omitted.
 */
data class NativeStoreCustomer(val id: Long, val name: String, val linkedUserId: Long?, val importance: String, val phone: String, val wechat: String, val preferences: String, val notes: String, val tags: List<String>, val consentSource: String, val consentGiven: Boolean, val fieldPermissions: NativeCustomerFieldPermissions = NativeCustomerFieldPermissions())
