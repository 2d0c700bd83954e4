/*
 * Hashes with SHA-256 into lowercase hex: key turns a path string into a fixed-length cache key,
 * and matches streams a file's bytes through the digest and compares the result with an expected
 * checksum.
 */
package com.elvozo.app.nativeapp

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

internal object NativeMarketingMediaCachePolicy {
    fun key(path: String): String {
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(path.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun matches(
        file: File,
        expectedSha256: String,
    ): Boolean {
        // Missing, empty or non-regular files and any expected value that is not exactly 64 hex
        // digits fail early, before the file is opened.
        if (!file.isFile || file.length() <= 0 || !expectedSha256.matches(Regex("[0-9a-fA-F]{64}"))) {
            return false
        }
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        val actual =
            digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expectedSha256, ignoreCase = true)
    }
}
