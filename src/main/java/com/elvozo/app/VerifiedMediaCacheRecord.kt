/*
 * Holds a cached media file's expected byte length and its SHA-256 digest.
 */
package com.elvozo.app

internal data class VerifiedMediaCacheRecord(
    val length: Long,
    val sha256: String
)
