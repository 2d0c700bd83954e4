/*
 * Keeps a size-bounded directory of media files, each with a sibling ".meta" file holding its byte
 * length and SHA-256, so callers get only entries whose content still matches. get, find and
 * copyTo all work under a per-path Mutex kept in the companion object, so every instance in the
 * process that points at the same file takes the same lock. Entries are written to a uniquely
 * named ".part" file, moved into place, then given a record. A shared map of validation stamps
 * lets repeat lookups skip rehashing, and trim evicts the least recently touched entries once the
 * total passes maximumBytes.
 */
package com.elvozo.app

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VerifiedMediaDiskCache(
    private val directory: File,
    private val maximumBytes: Long
) {
    init {
        require(maximumBytes > 0)
    }

    suspend fun get(
        key: String,
        extension: String,
        maximumEntryBytes: Long,
        loader: suspend (File) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val cacheKey = VerifiedMediaDiskCachePolicy.key(key)
        val cacheExtension = VerifiedMediaDiskCachePolicy.extension(extension)
        require(maximumEntryBytes > 0)
        val file = File(directory, "$cacheKey.$cacheExtension")
        val lock = lockFor(file)
        lock.withLock {
            ensureDirectory()
            // A null result covers a missing, empty, oversized, mismatched or unreadable entry;
            // removeEntry then clears whatever of it remains before reloading.
            val reusable = validRecord(file, maximumEntryBytes)
            if (reusable != null) {
                touch(file)
                return@withLock file
            }
            removeEntry(file)

            // The random UUID keeps two loads for different cache instances or stale partials from
            // sharing a temporary name, and ".part" keeps the file out of trim.
            val partial = File(directory, "$cacheKey-${UUID.randomUUID()}.$cacheExtension.part")
            try {
                loader(partial)
                // An empty file or one over maximumEntryBytes throws here, so the catch below
                // deletes the partial and no entry is created.
                check(partial.isFile && partial.length() in 1..maximumEntryBytes) { "缓存媒体文件不完整或超过上限" }
                val digest = record(partial)
                // The media is moved in before its record is written; if the record write fails,
                // the next validRecord finds no ".meta" and rebuilds it by hashing.
                moveReplacing(partial, file)
                writeRecord(file, digest)
                rememberValidated(file, digest)
                touch(file)
                // Runs after touch, so the new entry has the newest modification time and is also
                // passed as protected.
                trim(protectedFile = file)
                file
            } catch (error: Exception) {
                partial.delete()
                File(partial.path + ".partial").delete()
                throw error
            }
        }
    }

    suspend fun copyTo(
        key: String,
        extension: String,
        destination: File,
        maximumEntryBytes: Long,
        loader: suspend (File) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Only integrity failures and an entry evicted before the copy are retried; any other
        // exception from get or copyVerified leaves the loop at once.
        var lastError: Exception? = null
        // A corrupted cache entry is dropped and fetched once more before giving up.
        repeat(2) {
            val cachedFile = get(key, extension, maximumEntryBytes, loader)
            val lock = lockFor(cachedFile)
            try {
                // The copy runs under the entry's lock so it cannot be evicted mid-read; an entry
                // already evicted after get returned is fetched again.
                lock.withLock {
                    if (!cachedFile.isFile) return@repeat
                    copyVerified(cachedFile, destination)
                }
                return@withContext destination
            } catch (error: VerifiedMediaCacheIntegrityException) {
                lastError = error
                // Deleting under the lock makes the second get reload from the loader instead of
                // reusing the bad entry.
                lock.withLock { removeEntry(cachedFile) }
            }
        }
        throw lastError ?: IOException("缓存媒体复制失败")
    }

    suspend fun find(
        key: String,
        extension: String,
        maximumEntryBytes: Long
    ): File? = withContext(Dispatchers.IO) {
        val cacheKey = VerifiedMediaDiskCachePolicy.key(key)
        val cacheExtension = VerifiedMediaDiskCachePolicy.extension(extension)
        require(maximumEntryBytes > 0)
        val file = File(directory, "$cacheKey.$cacheExtension")
        val lock = lockFor(file)
        lock.withLock {
            // Unlike get, an invalid entry is reported as null but not deleted, and the directory
            // is not created.
            if (validRecord(file, maximumEntryBytes) == null) return@withLock null
            touch(file)
            file
        }
    }

    private fun ensureDirectory() {
        // The second isDirectory covers the directory appearing between the first check and
        // mkdirs, which then returns false.
        check(directory.isDirectory || directory.mkdirs() || directory.isDirectory) {
            "媒体缓存目录创建失败"
        }
    }

    private fun validRecord(file: File, maximumBytes: Long): VerifiedMediaCacheRecord? {
        if (!file.isFile || file.length() !in 1..maximumBytes) return null
        val recordFile = metadata(file)
        val record = if (recordFile.isFile) {
            VerifiedMediaDiskCachePolicy.parse(runCatching { recordFile.readText() }.getOrNull())
                ?: return null
        } else {
            // An entry with no ".meta" is trusted as it is: its current length and hash become the
            // record, so the hash check below passes.
            record(file).also { migrated -> writeRecord(file, migrated) }
        }
        if (record.length != file.length()) return null

        // The full hash is only recomputed when size, modification time or hash changed since the last check.
        val stamp = stamp(file, record)
        // Example: a 2048-byte file last modified at 5000 ms whose record hash is h gives stamp
        // "2048:5000:h"; any change to size, time or recorded hash forces a full rehash.
        if (validated[file.absolutePath] == stamp) return record
        if (!digest(file).equals(record.sha256, ignoreCase = true)) return null

        validated[file.absolutePath] = stamp
        return record
    }

    private fun copyVerified(source: File, destination: File) {
        val expected = VerifiedMediaDiskCachePolicy.parse(metadata(source).readText())
            ?: throw VerifiedMediaCacheIntegrityException("媒体缓存校验信息缺失")
        destination.parentFile?.let { parent ->
            check(parent.isDirectory || parent.mkdirs()) { "目标目录创建失败" }
        }
        // The temporary sits beside the destination so the final move stays on one filesystem and
        // can be atomic.
        val temporary = File(
            destination.parentFile,
            "${destination.name}.${UUID.randomUUID()}.cache-copy"
        )
        // Hashing the bytes as they are copied checks exactly what reached the destination, not a
        // separate earlier read.
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var copiedBytes = 0L
            source.inputStream().use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val bytes = input.read(buffer)
                        if (bytes < 0) break
                        copiedBytes += bytes
                        digest.update(buffer, 0, bytes)
                        output.write(buffer, 0, bytes)
                    }
                }
            }
            val actualHash = digest.digest().hex()
            if (copiedBytes != expected.length || actualHash != expected.sha256) {
                throw VerifiedMediaCacheIntegrityException("媒体缓存复制校验失败")
            }
            moveReplacing(temporary, destination)
        } finally {
            // After a successful move the temporary no longer exists, so this delete only matters
            // when a step above threw.
            temporary.delete()
        }
    }

    private fun record(file: File): VerifiedMediaCacheRecord {
        return VerifiedMediaCacheRecord(file.length(), digest(file))
    }

    private fun digest(file: File): String {
        val messageDigest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                messageDigest.update(buffer, 0, count)
            }
        }
        return messageDigest.digest().hex()
    }

    private fun writeRecord(file: File, record: VerifiedMediaCacheRecord) {
        val destination = metadata(file)
        val temporary = File(
            destination.parentFile,
            "${destination.name}.${UUID.randomUUID()}.part"
        )
        try {
            temporary.writeText(VerifiedMediaDiskCachePolicy.serialize(record))
            moveReplacing(temporary, destination)
        } finally {
            temporary.delete()
        }
    }

    private fun trim(protectedFile: File?) {
        // Only media files count toward the limit; records, partial loads and copy temporaries are
        // never listed or evicted here.
        val files = directory.listFiles { file ->
            file.isFile &&
                !file.name.endsWith(METADATA_SUFFIX) &&
                !file.name.endsWith(".part") &&
                !file.name.endsWith(".cache-copy")
        }.orEmpty().sortedBy { it.lastModified() }
        // Example: maximumBytes 100 and files of 40, 50 and 30 bytes, oldest first, total 120; the
        // 40-byte entry goes, leaving 80, and the loop stops.
        var size = files.sumOf { it.length() }
        for (file in files) {
            if (size <= maximumBytes) return
            if (file == protectedFile) continue
            // An entry whose lock is held elsewhere is in use and is skipped this round.
            val lock = lockFor(file)
            if (!lock.tryLock()) continue
            try {
                val length = file.length()
                // The size only drops when both the media and its record were deleted, so a failed
                // delete keeps eviction going.
                if (removeEntry(file)) size -= length
            } finally {
                lock.unlock()
            }
        }
    }

    private fun touch(file: File) {
        val now = System.currentTimeMillis()
        file.setLastModified(now)
        metadata(file).setLastModified(now)
        val record = VerifiedMediaDiskCachePolicy.parse(
            metadata(file).takeIf(File::isFile)?.readText()
        ) ?: return
        // Restamping with the new modification time keeps the next validRecord from rehashing just
        // because this touch changed the time.
        rememberValidated(file, record)
    }

    private fun rememberValidated(file: File, record: VerifiedMediaCacheRecord) {
        validated[file.absolutePath] = stamp(file, record)
    }

    private fun stamp(file: File, record: VerifiedMediaCacheRecord): String {
        return "${file.length()}:${file.lastModified()}:${record.sha256}"
    }

    private fun removeEntry(file: File): Boolean {
        validated.remove(file.absolutePath)
        val mediaDeleted = !file.exists() || file.delete()
        // A file that is already gone counts as deleted, so removing a half-written entry still
        // returns true.
        val metadataDeleted = !metadata(file).exists() || metadata(file).delete()
        return mediaDeleted && metadataDeleted
    }

    private fun metadata(file: File): File = File(file.path + METADATA_SUFFIX)

    private fun lockFor(file: File): Mutex {
        return locks.computeIfAbsent(file.absolutePath) { Mutex() }
    }

    private fun moveReplacing(source: File, destination: File) {
        try {
            // ATOMIC_MOVE keeps readers from ever seeing a partially replaced destination.
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Filesystems without atomic moves fall back to a plain replacing move.
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    /**
     * Each byte becomes two lowercase digits; -1 formats as "ff" and 10 as "0a".
     */
    private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte) }

    private companion object {
        const val METADATA_SUFFIX = ".meta"
        val locks = ConcurrentHashMap<String, Mutex>()
        /**
         * Maps an absolute path to the stamp from its last successful hash check; removeEntry
         * clears it.
         */
        val validated = ConcurrentHashMap<String, String>()
    }
}
