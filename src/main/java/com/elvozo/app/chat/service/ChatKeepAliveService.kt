/*
 * Keeps a low-importance foreground service with an ongoing notification running while a login
 * token exists. sync starts or stops it from outside. onCreate creates the channel and enters the
 * foreground before chat components are initialized. onStartCommand rechecks the token on every
 * start, stops the service when logged out, and otherwise asks the system to restart it after a
 * kill.
 */
package com.elvozo.app.chat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.elvozo.app.LauncherActivity
import com.elvozo.app.R
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.ChatLog
import com.elvozo.app.chat.net.AuthStore

/**
 * 顶部通知栏常驻服务：让聊天消息在用户切到别的应用后仍保持实时接收。
 */
class ChatKeepAliveService : Service() {

    companion object {
        private const val CHANNEL_ID = "chat_keepalive"
        private const val NOTIFICATION_ID = 40002

        /**
         * 按登录态同步前台服务。
         *   - 已登录 → startForegroundService 触发 onStartCommand（确保存活）
         *   - 未登录 → stopService（onStartCommand 自停也会兜底一次）
         */
        fun sync(ctx: Context) {
            // An exception from either the stop or the start call is only logged, so callers never
            // see it.
            try {
                if (AuthStore.token().isNullOrBlank()) {
                    ctx.stopService(Intent(ctx, ChatKeepAliveService::class.java))
                } else {
                    ctx.startForegroundService(Intent(ctx, ChatKeepAliveService::class.java))
                }
            } catch (e: Exception) {
                ChatLog.d("keepalive:sync failed ${e.message}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ChatLog.d("keepalive:created pid=${android.os.Process.myPid()}")
        // The channel must exist before startForeground posts a notification built on it.
        ensureChannel()
        val notification = buildNotification()
        // Android 14+ (API 34) 启动前台服务时显式指定 foregroundServiceType，这里用 specialUse。
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Entering the foreground here meets the startForegroundService rule that
            // startForeground be called promptly, even on a start that onStartCommand then stops.
            startForeground(
                NOTIFICATION_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // 确保聊天组件已初始化
        ChatGraph.ensure(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 未登录态不保留常驻前台服务和顶部通知：直接 stopSelf 并返回 NOT_STICKY。
        if (AuthStore.token().isNullOrBlank()) {
            // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification instead of leaving it
            // behind after the service stops.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        ChatLog.d("keepalive:foreground started startId=$startId sticky=true")
        // START_STICKY: 被系统杀掉后会自动重启此 service
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 用户从最近任务列表划掉 app：前台服务仍保留。
        ChatLog.d("keepalive:task removed; service retained")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        val hasToken = !AuthStore.token().isNullOrBlank()
        ChatLog.d("keepalive:destroyed tokenPresent=$hasToken")
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Fixed request code 5001 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // rebuilds; newer Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE.
        val pi = PendingIntent.getActivity(
            this, 5001,
            Intent(this, LauncherActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_chat_voice)
            .setContentTitle("星语通消息在线")
            .setContentText("保持消息实时接收,点按打开星语通")
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .build()
    }

    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not add a second one, so this can run on
        // every create.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "消息保活",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "保持聊天消息实时接收的常驻服务"
                setShowBadge(false)
            }
        )
    }

    /**
     * The service is start-only; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
