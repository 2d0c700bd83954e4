/*
 * Describes a store's availability state, label and accepting flag, plus a nullable next time and
 * configuration.
 */
package com.elvozo.app.chat.ui

data class NativeAvailability(
    val storeId: Long,
    val storeName: String,
    val state: String,
    val label: String,
    val accepting: Boolean,
    val nextAvailableAt: String?,
    val canConfigure: Boolean,
    val configuration: NativeAvailabilityConfiguration?,
)
