/*
 * Immutable export-start value whose JSON text and request id may each be null.
 */
package com.elvozo.app.nativeapp

data class NativeAccountExportStart(
    val directJson: String?,
    val requestId: Long?,
)
