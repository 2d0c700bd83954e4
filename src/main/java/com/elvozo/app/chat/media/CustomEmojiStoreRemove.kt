/*
 * Removes custom emojis for one scope while holding cloudLock, so only one cloud operation runs at
 * a time. It syncs, then confirms the scope and ownership, deletes the cloud records by file hash,
 * and only then deletes the local files and rewrites the order.
 */
package com.elvozo.app.chat.media

import android.content.Context
import com.elvozo.app.chat.media.CustomEmojiStore.Item
import com.elvozo.app.chat.media.CustomEmojiStore.Scope
import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.sync.withLock

/**
 * Removes the given emojis. The cloud records are removed first; only then are the local files and
 * thumbnails deleted, and the remaining files keep their relative order. Returns the number of local
 * emojis that were deleted.
 */
suspend fun CustomEmojiStore.remove(ctx: Context, scope: Scope, items: List<Item>): Int = cloudLock.withLock {
    syncUnlocked(ctx, scope)
    synchronized(lock) {
        requireCurrent(scope)
        items.forEach { requireOwned(dir(ctx, scope), it) }
    }
    val cloud = CustomEmojiCloud(ctx, scope)
    items.forEach { cloud.remove(CustomEmojiCloud.hash(it.file)) }
    synchronized(lock) {
        synchronized(AuthStore) {
            // The scope and ownership are checked again because the cloud deletions ran outside
            // lock, and either may have changed in the meantime.
            requireCurrent(scope)
            val d = dir(ctx, scope)
            items.forEach { requireOwned(d, it) }
            val all = listUnlocked(d)
            // Matching by canonical path treats two paths to the same file as one, so duplicate
            // items delete it only once.
            val doomedPaths = items.map { it.file.canonicalPath }.toSet()
            val doomed = all.filter { it.file.canonicalPath in doomedPaths }
            doomed.forEach {
                check(it.file.delete()) { "表情删除失败，请重试" }
                // This skips a thumbnail that is the emoji file itself, since that file was just
                // deleted.
                if (it.thumb != it.file && it.thumb.exists()) {
                    check(it.thumb.delete()) { "表情缩略图删除失败，请重试" }
                }
            }
            // For example, with the order a, b, c and b removed, the order a, c is written.
            val keep = all.filterNot { it.file.canonicalPath in doomedPaths }.map { it.file.name }
            writeOrder(d, keep)
            // This can be smaller than items.size when duplicates collapse or an item was not
            // listed.
            doomed.size
        }
    }
}
