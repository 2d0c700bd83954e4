/*
 * Brings one scope's local custom emoji folder in line with its cloud manifest. The first time, it
 * uploads every local emoji and then writes a ready marker. After that, it downloads manifest
 * hashes that are missing locally, deletes local files the manifest lacks, and rewrites the order
 * from the manifest. Every write takes lock, then AuthStore, and rechecks the scope first.
 */
package com.elvozo.app.chat.media

import android.content.Context
import android.util.AtomicFile
import com.elvozo.app.chat.net.AuthStore
import java.io.ByteArrayInputStream
import java.io.File

internal suspend fun CustomEmojiStore.syncUnlocked(
    scope: CustomEmojiStore.Scope,
    ctx: Context,
): CustomEmojiCloud.Manifest {
    requireCurrent(scope)
    val cloud = CustomEmojiCloud(ctx, scope)
    val dir = this.dir(ctx, scope)
    // Marker written once all local emojis have been uploaded to the cloud.
    val ready = AtomicFile(File(dir, ".cloud-ready.json"))
    // AtomicFile can leave a .bak file after an interrupted write, so either file counts as the
    // marker.
    if (ready.baseFile.exists() || File(dir, ".cloud-ready.json.bak").exists()) {
        ready.openRead().use { input ->
            require(input.readBytes().toString(Charsets.UTF_8) == "{}") {
                "表情同步状态损坏，请联系客服"
            }
        }
    } else {
        val local = synchronized(lock) { requireCurrent(scope); listUnlocked(dir) }
        // Uploads run in reverse of the listed order, outside the lock.
        local.asReversed().forEach { item -> cloud.add(item.file) }
        synchronized(lock) {
            synchronized(AuthStore) {
                // The scope is checked again because it may have changed while the uploads were
                // suspended.
                requireCurrent(scope)
                val output = ready.startWrite()
                try {
                    output.write("{}".toByteArray(Charsets.UTF_8))
                    ready.finishWrite(output)
                } catch (e: Exception) {
                    // A failed write is discarded, so no partial marker remains.
                    ready.failWrite(output)
                    throw e
                }
            }
        }
    }
    val manifest = cloud.list()
    val localHashes = synchronized(lock) { listUnlocked(dir).associateBy { CustomEmojiCloud.hash(it.file) } }
    for (hash in manifest.hashes) {
        if (hash !in localHashes) {
            val bytes = cloud.content(hash)
            import(ctx, scope, false) { ByteArrayInputStream(bytes) }
        }
    }
    synchronized(lock) {
        synchronized(AuthStore) {
            requireCurrent(scope)
            listUnlocked(dir).filter {
                CustomEmojiCloud.hash(it.file) !in manifest.hashes
            }.forEach { item ->
                if (!item.file.delete())
                    error("无法更新本地表情缓存")
                if (item.thumb != item.file && item.thumb.exists() && !item.thumb.delete())
                    error("无法更新表情缩略图")
            }
            val current = listUnlocked(dir).associateBy { CustomEmojiCloud.hash(it.file) }
            // checkNotNull throws if a manifest hash still has no local file. For example, with
            // manifest [a,b] and local {a,b,c}, c is deleted and the order becomes [a,b].
            writeOrder(dir, manifest.hashes.map { checkNotNull(current[it]).file.name })
        }
    }
    return manifest
}
