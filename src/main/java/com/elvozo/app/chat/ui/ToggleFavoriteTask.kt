/*
 * Toggles a message's favorite state by its fingerprint, updating the store and the favoriteIds
 * map together, then shows a notice and always clears favoriteBusy.
 */
package com.elvozo.app.chat.ui

import java.util.concurrent.CancellationException

private suspend fun NativeAiActivity.toggleFavoriteTask(message: NativeAiSession.Message) {
    try {
        val key = NativeAiFavoriteStore.fingerprint(message)
        val existing = favoriteIds[key]
        val notice = if (existing == null) {
            val created = favoriteStore.save(message)
            // The map entry is added only after save returns, so a failed save leaves no entry.
            favoriteIds[key] = created.getLong("id")
            "已收藏"
        } else {
            favoriteStore.remove(existing)
            favoriteIds.remove(key)
            "已取消收藏"
        }
        showCenterNotice(notice)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failed update.
        throw error
    } catch (error: Exception) {
        showCenterNotice("收藏更新失败：${error.message}")
    } finally {
        favoriteBusy = false
        if (!isDestroyed) renderMessages()
    }
}
