/*
 * Requests the phrases for the conversation and its store, ignoring the result and any failure.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.ConversationEntity

/** 输入栏快捷语提前加载 — 最佳努力预取 */
internal suspend fun ChatActivity.prefetchPhrases(entity: ConversationEntity) {
    runCatching {
        graph.api.chatPhrases(entity.id, entity.storeId)
    }
}
