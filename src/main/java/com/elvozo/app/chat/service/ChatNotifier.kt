/*
 * Posts and clears local notifications for incoming chat messages and for tickets handed over to
 * the user. Message notifications use one of two channels, a sounded one and a silent one, which
 * are created on first use and then skipped via a volatile flag. Handoff notifications use a
 * separate low-importance channel that is registered again on every post. Message notifications
 * are keyed by conversation id, so a newer message replaces the older one; handoff notifications
 * are keyed by a tag plus the ticket id. Posting stops early when notification permission is
 * missing, posting errors are logged, and cancel errors are swallowed.
 */
package com.elvozo.app.chat.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.elvozo.app.R
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.data.ConversationEntity
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.data.NativeIncomingMessageAlertPolicy
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.ui.ChatActivity
import com.elvozo.app.chat.ui.ConversationListActivity
import com.elvozo.app.chat.ui.NativeServiceTicketActivity

/**
 * 聊天消息与事项交接的本地通知。
 */
object ChatNotifier {
    private const val CHANNEL_ID = "chat_message"
    private const val HANDOFF_CHANNEL_ID = "store_handoff_silent"
    /** Same messages without a sound, for when the app has already played its own tone. */
    private const val SILENT_CHANNEL_ID = "chat_message_silent"

    /**
     * Set only after both channels exist; being volatile, a write on one thread is seen by later
     * calls on other threads.
     */
    @Volatile private var channelReady = false

    /** Android 13+ 未授予通知权限时投递会被系统静默丢弃，提前判掉避免无效工作。 */
    fun canNotify(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Registers the high-importance sounded channel and the default-importance silent channel in
     * one pass, so the flag covers both.
     */
    private fun ensureChannel(ctx: Context) {
        if (channelReady) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "聊天消息", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "收到新聊天消息时提醒"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(SILENT_CHANNEL_ID, "聊天消息（静音）", NotificationManager.IMPORTANCE_DEFAULT).apply {
                // A null sound is what makes this channel silent; the builder later picks the
                // channel and sets no sound of its own.
                setSound(null, null)
            }
        )
        channelReady = true
    }

    /**
     * 自己发出的消息与系统消息不提醒。 [sourceIdentityId] is the operating identity the message
     * reached (0 = the account); [silent] posts without a sound.
     */
    fun notifyMessage(
        ctx: Context,
        conv: ConversationEntity,
        m: MessageEntity,
        sourceIdentityId: Long = 0L,
        route: String = "default",
        silent: Boolean = false,
    ) {
        // The permission check runs before anything else, so no channel or intent is built for a
        // post the system would drop.
        if (!canNotify(ctx)) return
        // Messages sent by the signed-in user (or by the identity they reached) never raise a notification.
        if (NativeIncomingMessageAlertPolicy.senderIsSelf(m.senderId, AuthStore.userId(), sourceIdentityId)) return
        try {
            ensureChannel(ctx)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Non-text types get a fixed label, while text is flattened and cut to 20 characters,
            // so "hi\nthere" becomes "hi there". A "system" message returns here after the
            // channels are ensured but before anything is posted.
            val preview = when (m.messageType) {
                "image" -> "[图片]"
                "file" -> "[文件]"
                "audio" -> "[语音]"
                "system" -> return
                else -> m.content.replace('\n', ' ').take(20)
            }
            // 父栈走 ConversationListActivity，系统返回键回到会话列表
            val parent = Intent(ctx, ConversationListActivity::class.java)
            // The identity extra is added only when the id is positive, so the default 0 (the
            // account) opens the chat without it.
            val child = ChatActivity.intent(ctx, conv.id)
                .apply { if (sourceIdentityId > 0L) putExtra("operating_identity_id", sourceIdentityId) }
            // The request code is the low 16 bits of the conversation id; for example, id 70000
            // gives 70000 and 0xFFFF = 4464.
            val pending = PendingIntent.getActivities(
                ctx, (conv.id and 0xFFFF).toInt(),
                arrayOf(parent, child),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The silent flag only switches the channel; sound and importance come from the
            // channel settings made in ensureChannel.
            val notification = Notification.Builder(ctx, if (silent) SILENT_CHANNEL_ID else CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_voice)
                .setContentTitle(conv.title)
                .setContentText(preview)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setWhen(m.createdAt)
                .build()
            // 同一会话复用 id：新消息顶替旧通知，不堆叠
            nm.notify(conv.id.toInt(), notification)
            ChatLog.d("notify:cid=${conv.id} type=${m.messageType} route=$route silent=$silent")
        } catch (e: Exception) {
            // Only the message is logged; callers never see a failure.
            ChatLog.w("notify failed: ${e.message}")
        }
    }

    /** 清掉该会话的通知 */
    fun cancelFor(ctx: Context, conversationId: Long) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This uses the same Long-to-Int conversion as the notify call in notifyMessage, so
            // the ids match even when truncated.
            nm.cancel(conversationId.toInt())
        } catch (e: Exception) {
        }
    }

    /**
     * Posts a quiet, private notification that opens the ticket screen; the channel is recreated
     * on each call instead of going through ensureChannel.
     */
    fun notifyHandoff(ctx: Context, ticketId: Long) {
        if (!canNotify(ctx)) return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                HANDOFF_CHANNEL_ID,
                "指定事项交接",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "指定给您的事项交接提醒"
                setSound(null, null)
                enableVibration(false)
            }
            nm.createNotificationChannel(channel)
            val pending = PendingIntent.getActivity(
                ctx,
                (ticketId and 0x7fff_ffffL).toInt(),
                NativeServiceTicketActivity.intent(ctx, ticketId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = Notification.Builder(ctx, HANDOFF_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_chat_voice)
                .setContentTitle("有事项指定转交给您")
                .setContentText("请打开事项核对并接收")
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // The "store-handoff" tag keeps these separate from message notifications, so a ticket
            // and a conversation with the same numeric id do not replace each other.
            nm.notify("store-handoff", ticketId.toInt(), notification)
        } catch (exception: Exception) {
            ChatLog.w("handoff notification failed: ${exception.javaClass.simpleName}")
        }
    }

    fun cancelHandoff(ctx: Context, ticketId: Long) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // This must use the same tag and Int conversion as notifyHandoff, or it will not match
            // that notification.
            nm.cancel("store-handoff", ticketId.toInt())
        } catch (e: Exception) {
        }
    }
}
