/*
 * Keeps a validated private copy of image bytes and describes it as a local QR source with a hex
 * SHA-256 digest. copyBytes hands out copies until release zeroes the buffer; after that,
 * copyBytes throws IllegalStateException.
 */
package com.elvozo.app.chat.ui

import java.security.MessageDigest

internal class NativeLocalQrImage(
    bytes: ByteArray,
    val mimeType: String,
    val width: Int,
    val height: Int,
) {
    private val original: ByteArray
    private var released = false
    val source: NativeLocalQrSource

    init {
        NativePrivateImageData.validate(mimeType, bytes.size, width, height)
        // Copying keeps later changes to the caller's array out of the stored bytes and the
        // digest.
        original = bytes.copyOf()
        val sha256 = MessageDigest.getInstance("SHA-256")
            .digest(original)
            .joinToString("") { "%02x".format(it) }
        source = NativeLocalQrSource(
            "local_image",
            sha256,
            mimeType,
            original.size.toLong(),
            width,
            height,
        )
    }

    @Synchronized
    fun copyBytes(): ByteArray {
        check(!released) { "当前图片已释放，请重新选择" }
        return original.copyOf()
    }

    @Synchronized
    fun release() {
        original.fill(0)
        released = true
    }
}
