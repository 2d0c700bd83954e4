/*
 * Pulls messages newer than a stored cursor from the server page by page, saves each one through
 * the repository, and stores the new cursor after every page. kick starts a pass on the main
 * dispatcher. runOnce loops until the server reports no more, an error occurs, or the page cap is
 * hit, then refreshes conversations unless the server answered unauthorized.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.net.ChatApi
import com.elvozo.app.chat.net.ChatApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SyncCoordinator(
    private val api: ChatApi,
    private val repo: ChatRepository,
    private val syncDao: SyncStateDao
) {
    @Volatile private var running = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 发起一次增量补齐（协程串行 + @Volatile 守卫，避免重入）。 */
    fun kick() {
        // running is set inside runOnce, so a kick during a pass is dropped, not queued.
        if (running) return
        scope.launch { runOnce() }
    }

    private suspend fun runOnce() {
        running = true
        try {
            // With no stored row, paging starts after message id 0.
            var cursor = syncDao.get()?.lastSyncedMessageId ?: 0L
            var applied = 0
            var pages = 0
            while (pages < MAX_PAGES) {
                val resp = try {
                    api.syncMessages(after = cursor, limit = 200)
                } catch (e: ChatApiException) {
                    when {
                        // 未授权时直接结束，不刷新会话
                        e.code == "UNAUTHORIZED" -> return
                        e.http == 404 -> ChatLog.w("sync:endpoint not ready (404), degrade")
                        else -> ChatLog.w("sync:failed ${e.code}")
                    }
                    // Other API errors end paging but still reach refreshConversations, with the
                    // cursor saved up to the last good page.
                    break
                } catch (e: Exception) {
                    ChatLog.w("sync:io ${e.message}")
                    break
                }
                val arr = resp.optJSONArray("messages")
                if (arr == null || arr.length() == 0) break
                // maxId starts at cursor, so lower or missing ids (read as 0) never move it back:
                // cursor 500 with ids 480 and 530 gives 530.
                var maxId = cursor
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    repo.upsertServerMessage(m)
                    val id = m.optLong("id", 0)
                    if (id > maxId) maxId = id
                }
                // Counts every array entry, including ones skipped as non-objects.
                applied += arr.length()
                // The row is read again so its other fields are kept. A missing row gets the
                // entity defaults.
                val cur = syncDao.get() ?: SyncStateEntity()
                syncDao.upsert(cur.copy(lastSyncedMessageId = maxId, lastSyncAt = System.currentTimeMillis()))
                cursor = maxId
                pages++
                if (!resp.optBoolean("has_more", resp.optBoolean("hasMore", false))) break
            }
            if (applied > 0) ChatLog.d("sync:applied=$applied cursor=$cursor")
            repo.refreshConversations()
        } finally {
            running = false
        }
    }

    companion object {
        /**
         * With limit 200, one pass applies about 20 × 200 = 4000 messages.
         */
        private const val MAX_PAGES = 20 // 单次同步最多拉取的页数
    }
}
