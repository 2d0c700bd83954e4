/*
 * Archives the conversation when owner is true and otherwise leaves it, running that network call
 * on the IO dispatcher.
 */
package com.elvozo.app.chat.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun NativeGroupDetailActivity.archiveOrLeave(owner: Boolean): Unit = withContext(Dispatchers.IO) {
    if (owner) {
        graph.api.archiveConversation(conversationId)
    } else {
        graph.api.leaveConversation(conversationId)
    }
}
