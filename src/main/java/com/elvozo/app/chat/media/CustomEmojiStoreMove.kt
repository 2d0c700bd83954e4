/*
 * Reorders one custom emoji within a scope and saves the new order to the cloud first, then
 * locally. Under cloudLock it syncs with the server, builds the new name order under lock, and
 * sends the ids with the server revision.
 */
package com.elvozo.app.chat.media

import android.content.Context
import com.elvozo.app.chat.media.CustomEmojiStore.Item
import com.elvozo.app.chat.media.CustomEmojiStore.Scope
import com.elvozo.app.chat.net.AuthStore
import kotlinx.coroutines.sync.withLock

private suspend fun CustomEmojiStore.move(
    ctx: Context,
    scope: Scope,
    item: Item,
    delta: Int
): List<Item> = cloudLock.withLock {
    val server = syncUnlocked(ctx, scope)
    val order = synchronized(lock) {
        requireCurrent(scope)
        requireOwned(dir(ctx, scope), item)
        val names = listUnlocked(dir(ctx, scope)).map { it.file.name }
        CustomEmojiData.moved(names, item.file.name, delta)
    }
    // The cloud stores ids without the "emoji_" prefix and file extension.
    CustomEmojiCloud(ctx, scope).order(server.revision, order.map { it.removePrefix("emoji_").substringBefore('.') })
    // The lock was released during the cloud call, so the scope and item ownership are checked
    // again before the local order is written and the refreshed list returned.
    synchronized(lock) {
        synchronized(AuthStore) {
            requireCurrent(scope)
            val dir = dir(ctx, scope)
            requireOwned(dir, item)
            writeOrder(dir, order)
            listUnlocked(dir)
        }
    }
}
