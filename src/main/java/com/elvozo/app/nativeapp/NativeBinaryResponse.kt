/*
 * Pairs a status code and raw bytes with an optional ETag value.
 */
package com.elvozo.app.nativeapp

internal data class NativeBinaryResponse(
    val status: Int,
    val bytes: ByteArray,
    val etag: String?,
)
