package com.elvozo.app.chat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Stands in for ChatActivity (ChatActivity.kt) while that waits for MessageAdapter; only how it is started. */
class ChatActivity : Activity() {
    companion object {
        fun intent(ctx: Context, conversationId: Long, messageId: Long? = null): Intent =
            Intent(ctx, ChatActivity::class.java).putExtra("conversation_id", conversationId)
                .apply { messageId?.let { putExtra("message_id", it) } }
    }
}
