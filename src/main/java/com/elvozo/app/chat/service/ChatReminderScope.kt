package com.elvozo.app.chat.service

/** Whose reminder for which message: account, operating identity (0 = the account), conversation and server message. */
data class ChatReminderScope(
    val accountId: Long,
    val identityId: Long,
    val conversationId: Long,
    val messageId: Long,
) {
    init {
        require(accountId > 0L && identityId >= 0L && conversationId > 0L && messageId > 0L) { "提醒对象无效" }
    }

    /** Unique per reminder; forms the broadcast's data URI and the notification tag. */
    val path: String get() = "$accountId/$identityId/$conversationId/$messageId"
}
