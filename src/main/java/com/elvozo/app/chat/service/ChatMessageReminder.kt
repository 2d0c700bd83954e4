/*
 * Schedules, queries and cancels wake-up alarms that later deliver one chat message's reminder to
 * ChatMessageReminderReceiver, and reads those broadcasts back. Every call builds a
 * ChatReminderScope of account, identity, conversation and server message id. Its path forms the
 * Intent data URI, and because extras are not part of Intent matching, that URI alone keeps
 * reminders apart under the shared request code 0. schedule, isScheduled and cancel must get the
 * same arguments to reach the same alarm.
 */
package com.elvozo.app.chat.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore

internal object ChatMessageReminder {
    private const val ACTION = "com.elvozo.app.CHAT_MESSAGE_REMINDER"
    private const val FLAGS =
        PendingIntent.FLAG_IMMUTABLE or
            PendingIntent.FLAG_ONE_SHOT
    private const val EXTRA_ACCOUNT = "reminder_account"
    private const val EXTRA_CID = "conversation_id"
    private const val EXTRA_MESSAGE = "reminder_message"
    private const val EXTRA_TITLE = "conversation_title"
    private const val EXTRA_TEXT = "message_text"

    fun schedule(
        context: Context,
        conversationId: Long,
        title: String,
        message: MessageEntity,
        triggerAt: Long,
        identityId: Long,
    ) {
        // Rejects a trigger time that is not strictly in the future with IllegalArgumentException.
        require(triggerAt > System.currentTimeMillis()) { "提醒时间必须晚于当前时间" }
        val scope = scope(conversationId, message, identityId)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent(context, scope).putExtra(EXTRA_CID, conversationId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, message.content.replace('\n', ' ').take(120)),
            FLAGS or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP with setAndAllowWhileIdle can fire during Doze and wake the device, but the
        // system may deliver it later than triggerAt.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent,
        )
    }

    fun isScheduled(
        context: Context,
        conversationId: Long,
        message: MessageEntity,
        identityId: Long,
    ): Boolean = PendingIntent.getBroadcast(
        context,
        0,
        intent(context, scope(conversationId, message, identityId)),
        FLAGS or PendingIntent.FLAG_NO_CREATE,
    ) != null

    fun cancel(context: Context, conversationId: Long, message: MessageEntity, identityId: Long) {
        val scope = scope(conversationId, message, identityId)
        PendingIntent.getBroadcast(context, 0, intent(context, scope), FLAGS or PendingIntent.FLAG_NO_CREATE)?.also { pending ->
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pending)
            pending.cancel()
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A reminder notification posted under this tag with id 0 is removed as well, whether or
        // not an alarm was still pending.
        manager.cancel(
            "chat-reminder/${scope.path}",
            0,
        )
    }

    private fun scope(
        conversationId: Long,
        message: MessageEntity,
        identityId: Long,
    ): ChatReminderScope {
        // Throws IllegalStateException when logged out and IllegalArgumentException unless the
        // message is sent (status 1) in this conversation or if serverId is null, so isScheduled
        // and cancel throw on such input too.
        check(!AuthStore.token().isNullOrBlank()) { "请先登录后设置提醒" }
        require(message.status == 1 && message.conversationId == conversationId) {
            "只能提醒已发送的本会话消息"
        }
        return ChatReminderScope(
            accountId = AuthStore.userId(),
            identityId = identityId,
            conversationId = conversationId,
            messageId = requireNotNull(message.serverId),
        )
    }

    private fun intent(context: Context, scope: ChatReminderScope): Intent = Intent(
        context,
        ChatMessageReminderReceiver::class.java,
    ).setAction(ACTION)
        .setData(Uri.parse("elvozo://chat-reminder/${scope.path}"))
        .putExtra(EXTRA_ACCOUNT, scope.accountId)
        .putExtra("operating_identity_id", scope.identityId)
        .putExtra(EXTRA_CID, scope.conversationId)
        .putExtra(EXTRA_MESSAGE, scope.messageId)

    internal fun read(intent: Intent): Reminder? {
        if (intent.action != ACTION) return null
        // Any exception while building the scope makes the intent unreadable and returns null;
        // missing extras default to 0, or -1 for the identity.
        val scope = runCatching {
            ChatReminderScope(
                accountId = intent.getLongExtra(EXTRA_ACCOUNT, 0L),
                identityId = intent.getLongExtra("operating_identity_id", -1L),
                conversationId = intent.getLongExtra(EXTRA_CID, 0L),
                messageId = intent.getLongExtra(EXTRA_MESSAGE, 0L),
            )
        }.getOrNull() ?: return null
        // The data URI must equal the one rebuilt from the extras, so an intent whose extras
        // disagree with its URI is rejected.
        if (intent.data?.toString() != "elvozo://chat-reminder/${scope.path}") return null
        return Reminder(
            scope = scope,
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            text = intent.getStringExtra(EXTRA_TEXT).orEmpty(),
        )
    }

    data class Reminder(
        val scope: ChatReminderScope,
        val title: String,
        val text: String,
    )
}
