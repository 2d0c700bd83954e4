/*
 * Holds one permission grant's status, active flag and validity window.
 */
package com.elvozo.app.nativeapp

data class NativeAccountGrant(val permissionKey: String, val status: String, val active: Boolean, val startsAt: String, val expiresAt: String)
