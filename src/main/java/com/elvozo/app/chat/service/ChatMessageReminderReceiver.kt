/*
 * Receives the alarm ChatMessageReminder set and shows the reminder as a notification that opens
 * the conversation, unless another account has signed in since.
 */
package com.elvozo.app.chat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elvozo.app.R
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ChatActivity

class ChatMessageReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent that ChatMessageReminder.read cannot turn into a reminder is ignored.
        val reminder = ChatMessageReminder.read(intent) ?: return
        // AuthStore is initialised before userId is read, since this receiver can be the first
        // code to run in the process.
        AuthStore.init(context)
        // A reminder set under another account is dropped, and so is any reminder while
        // ChatNotifier.canNotify is false.
        if (AuthStore.userId() != reminder.scope.accountId || !ChatNotifier.canNotify(context)) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel id keeps that channel, so this can run on every
        // reminder.
        nm.createNotificationChannel(NotificationChannel("chat_reminder", "消息提醒", NotificationManager.IMPORTANCE_HIGH))
        // NEW_TASK is needed to start an activity from a receiver context.
        val open = ChatActivity.intent(context, reminder.scope.conversationId, reminder.scope.messageId)
            .putExtra("operating_identity_id", reminder.scope.identityId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Copying the broadcast's data URI, which scope.path forms, keeps each reminder's
        // PendingIntent distinct even though every one uses request code 0.
        val pending = PendingIntent.getActivity(
            context, 0, open.setData(intent.data),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, "chat_reminder")
            .setSmallIcon(R.drawable.ic_chat_voice)
            .setContentTitle(reminder.title.ifBlank { "消息提醒" })
            .setContentText(reminder.text)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Tagging by path gives one notification per reminder, and a repeat for the same message
        // replaces it.
        nm.notify("chat-reminder/${reminder.scope.path}", 0, notification)
    }
}
