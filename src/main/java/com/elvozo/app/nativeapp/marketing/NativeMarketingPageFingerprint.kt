/*
 * Builds a SHA-256 fingerprint from an ordered list of strings and returns the digest as 64
 * lowercase hex characters. Each string is hashed as a length-prefixed UTF-8 block, and models
 * turns arbitrary values into strings first.
 */
package com.elvozo.app.nativeapp.marketing

import java.security.MessageDigest

internal object NativeMarketingPageFingerprint {
    private const val HEX = "0123456789abcdef"

    fun of(vararg parts: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { part ->
            val bytes = part.toByteArray(Charsets.UTF_8)
            val length = bytes.size
            // Big-endian length prefix keeps part boundaries distinct in the digest.
            digest.update(
                byteArrayOf(
                    (length ushr 24).toByte(),
                    (length ushr 16).toByte(),
                    (length ushr 8).toByte(),
                    length.toByte(),
                ),
            )
            digest.update(bytes)
        }
        val bytes = digest.digest()
        val hex = StringBuilder(bytes.size * 2)
        // Each byte is split into high and low nibbles that are looked up in HEX, so the byte 0xA3
        // becomes a3.
        bytes.forEach { byte ->
            val value = byte.toInt() and 0xFF
            hex.append(HEX[value ushr 4])
            hex.append(HEX[value and 0x0F])
        }
        return hex.toString()
    }

    /**
     * Null entries become empty strings, so null and "" produce the same fingerprint.
     */
    fun models(values: List<Any?>): String =
        of(*values.map { it?.toString().orEmpty() }.toTypedArray())
}
