/*
 * Store option with id, name and two flags, all required.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyRegistrationStore(
    val id: Long,
    val name: String,
    val canConfirmMoney: Boolean,
    val canUseCustomCustomer: Boolean
)
