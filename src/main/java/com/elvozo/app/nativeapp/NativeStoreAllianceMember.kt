/*
 * Holds one alliance member's id, name, role, enabled and owner flags.
 */
package com.elvozo.app.nativeapp

data class NativeStoreAllianceMember(
    val userId: Long,
    val name: String,
    val role: String,
    val enabled: Boolean,
    val owner: Boolean,
)
