/*
 * Describes one failure by kind, code, message and optional HTTP status.
 */
package com.elvozo.app.nativeapp

data class NativeErrorState(
    val kind: NativeErrorKind,
    val code: String,
    val message: String,
    val httpStatus: Int? = null
)
