/*
 * Keeps downloaded marketing media in a size-capped, per-account disk cache. Each source path is
 * turned into a cache key by NativeMarketingMediaCachePolicy, and then the call and its loader are
 * handed to VerifiedMediaDiskCache.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.VerifiedMediaDiskCache

import java.io.File

/**
 * accountScope is a directory name under the versioned folder, so each account gets its own cache
 * tree.
 */
class NativeMarketingMediaCache(cacheDir: File, accountScope: String) {
    private val disk = VerifiedMediaDiskCache(
        File(cacheDir, "marketing-media-cache-v1/$accountScope"),
        MAXIMUM_BYTES
    )

    suspend fun get(
        path: String,
        extension: String,
        maximumEntryBytes: Long,
        loader: suspend (File) -> Unit
    ): File = disk.get(
        NativeMarketingMediaCachePolicy.key(path),
        extension,
        maximumEntryBytes,
        loader
    )

    suspend fun copyTo(
        path: String,
        destination: File,
        extension: String,
        maximumEntryBytes: Long,
        loader: suspend (File) -> Unit
    ): File = disk.copyTo(
        NativeMarketingMediaCachePolicy.key(path),
        extension,
        destination,
        maximumEntryBytes,
        loader
    )

    private companion object {
        // 1024^3 is 1,073,741,824 bytes, the total cap for this account's cache.
        const val MAXIMUM_BYTES = 1024L * 1024L * 1024L
    }
}
