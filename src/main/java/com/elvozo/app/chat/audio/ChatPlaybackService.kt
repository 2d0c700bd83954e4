/*
 * Foreground service held while AudioPlayer plays a voice message, with a quiet ongoing
 * notification; AudioPlayer starts it on play and stops it when playback ends.
 */
package com.elvozo.app.chat.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.elvozo.app.ApiModelHelper
import com.elvozo.app.R
import com.elvozo.app.chat.ChatLog

/**
 * Exists only to hold the foreground notification: nothing binds to it (onBind gives null), and
 * START_NOT_STICKY keeps the system from restarting it after the process is killed.
 */
class ChatPlaybackService : Service() {
    companion object {
        private const val CHANNEL_ID = "chat_playback"
        private const val NOTIFICATION_ID = 40003

        fun start(ctx: Context) {
            // startForegroundService can throw when the system does not allow a foreground start
            // at that moment; the error is only logged, and the player that is already running
            // goes on without the service.
            try {
                ctx.startForegroundService(Intent(ctx, ChatPlaybackService::class.java))
            } catch (e: Exception) {
                ChatLog.d("playback:start failed ${e.message}")
            }
        }

        fun stop(ctx: Context) {
            // Stopping a service that is not running has no effect, so AudioPlayer.stop can call
            // this on every stop.
            ctx.stopService(Intent(ctx, ChatPlaybackService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same id does not duplicate it, so this
        // can run on every onCreate.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "语音播放", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) },
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_chat_voice)
            .setContentTitle("正在播放语音消息")
            .setOngoing(true)
            .build()
        // Must follow startForegroundService quickly or the system raises an error, which is why
        // it runs in onCreate; the media-playback type matches what the service is held for.
        ApiModelHelper.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null
}
