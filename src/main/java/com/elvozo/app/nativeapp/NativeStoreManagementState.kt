/*
 * Groups the acting user, admin flag, store profile and alliance members together with the
 * alliance-management permission.
 */
package com.elvozo.app.nativeapp

internal data class NativeStoreManagementState(
    val actorId: Long,
    val systemAdmin: Boolean,
    val profile: NativeStoreManagementProfile,
    val allianceMembers: List<NativeStoreAllianceMember>,
    val canManageAlliance: Boolean,
)
