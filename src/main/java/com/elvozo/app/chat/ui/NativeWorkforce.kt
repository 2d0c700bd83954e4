/*
 * Groups one store's people and handoffs; canSetOwnDuty defaults to false.
 */
package com.elvozo.app.chat.ui

internal data class NativeWorkforce(
    val storeId: Long,
    val people: List<NativeWorkforcePerson>,
    val handoffs: List<NativePendingHandoff>,
    val canSetOwnDuty: Boolean = false,
)
