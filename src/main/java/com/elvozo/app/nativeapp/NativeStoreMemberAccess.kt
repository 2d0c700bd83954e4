/*
 * Carries a store's members, permission catalog and current permission keys, and by default
 * everything is empty or denied.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeStoreMemberAccess(
    val members: List<JSONObject> = emptyList(),
    val catalog: List<NativeStorePermissionEntry> = emptyList(),
    val canManageMembers: Boolean = false,
    val currentPermissions: Set<String> = emptySet(),
) {
    /**
     * Does an exact, case-sensitive set lookup, so with the default empty set every key returns
     * false.
     */
    fun can(key: String): Boolean = currentPermissions.contains(key)
}
