/*
 * Immutable snapshot of one store's profile, owner, invite code, feature switches and the actor's
 * edit and delete permissions.
 */
package com.elvozo.app.nativeapp

internal data class NativeStoreManagementProfile(
    val id: Long,
    val name: String,
    val ownerId: Long,
    val ownerName: String,
    val address: String,
    val contact: String,
    val storeNumber: String,
    val inviteCode: String,
    val sharedBalanceEnabled: Boolean,
    val allianceBuyEnabled: Boolean,
    val canEditProfile: Boolean,
    val canDelete: Boolean,
)
