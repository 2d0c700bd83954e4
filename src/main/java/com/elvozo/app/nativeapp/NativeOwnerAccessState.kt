/*
 * Owner-access result; the defaults describe an unloaded, denied state.
 */
package com.elvozo.app.nativeapp

data class NativeOwnerAccessState(
    val allowed: Boolean = false,
    val loaded: Boolean = false,
    val role: String = "",
    val source: String = "",
)
