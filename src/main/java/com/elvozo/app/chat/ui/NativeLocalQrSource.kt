/*
 * Describes a local image by its SHA-256 digest, MIME type, byte size and pixel dimensions.
 */
package com.elvozo.app.chat.ui

data class NativeLocalQrSource(
    val kind: String,
    val imageSha256: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
)
