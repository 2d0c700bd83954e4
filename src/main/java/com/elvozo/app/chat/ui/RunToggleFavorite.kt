/*
 * Toggles a message's favorite. If its fingerprint maps to a server id, the favorite is removed;
 * otherwise it is saved and the returned id is recorded. Cancellation is rethrown. favoriteBusy is
 * always reset, and messages re-render unless the activity is destroyed.
 */
package com.elvozo.app.chat.ui

import java.util.concurrent.CancellationException

internal suspend fun NativeAiActivity.runToggleFavorite(target: NativeAiSession.Message) {
    try {
        val fingerprint = NativeAiFavoriteStore.fingerprint(target)
        val notice = favoriteIds[fingerprint]?.let { serverId ->
            favoriteStore.remove(serverId)
            favoriteIds.remove(fingerprint)
            "已取消收藏"
        } ?: run {
            val saved = favoriteStore.save(target)
            favoriteIds[fingerprint] = saved.getLong("id")
            "已收藏"
        }
        showCenterNotice(notice)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        showCenterNotice("收藏更新失败：${error.message}")
    } finally {
        favoriteBusy = false
        if (!isDestroyed) renderMessages()
    }
}
