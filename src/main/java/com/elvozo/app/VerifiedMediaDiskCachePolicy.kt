/*
 * Checks cache key and extension strings and turns a VerifiedMediaCacheRecord into a three-line
 * text form tagged "v1", and back again. The key and extension checks throw on bad input, while
 * parse returns null.
 */
package com.elvozo.app

import java.util.Locale

import kotlin.text.Regex

internal object VerifiedMediaDiskCachePolicy {
    private val safeKey = Regex("[A-Za-z0-9_-]{1,128}")
    private val safeExtension = Regex("[A-Za-z0-9]{1,12}")
    private val sha256 = Regex("[0-9a-f]{64}")

    fun key(value: String): String {
        // require throws IllegalArgumentException unless the value is 1 to 128 letters, digits,
        // underscores or hyphens.
        require(safeKey.matches(value)) { "媒体缓存键无效" }
        return value
    }

    fun extension(value: String): String {
        // The value is lowercased before the check, so "MP4" is accepted and returned as "mp4".
        val safe = value.lowercase(Locale.ROOT)
        require(safeExtension.matches(safe)) { "媒体缓存扩展名无效" }
        return safe
    }

    fun serialize(record: VerifiedMediaCacheRecord): String =
        "v1\n${record.length}\n${record.sha256}\n"

    fun parse(value: String?): VerifiedMediaCacheRecord? {
        val lines = value?.lineSequence()?.toList().orEmpty()
        if (lines.size < 3 || lines[0] != "v1") return null
        // A non-numeric, zero or negative length rejects the whole record.
        val length = lines[1].toLongOrNull()?.takeIf { it > 0 } ?: return null
        // Lowercasing lets an uppercase hex digest pass the lowercase-only pattern.
        val digest = lines[2].lowercase(Locale.ROOT)
        if (!sha256.matches(digest)) return null
        return VerifiedMediaCacheRecord(length, digest)
    }
}
