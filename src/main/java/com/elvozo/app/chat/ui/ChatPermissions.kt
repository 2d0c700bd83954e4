/*
 * Wraps runtime permission checks and requests for the microphone, camera and notifications on an
 * Activity. The `ensure*` methods return true only when the permission is already granted.
 * Otherwise they start a request and return false, so the caller acts on the outcome in
 * `onRequestPermissionsResult`, where `isRecordAudioGranted` matches the request code.
 * Notification calls go through the pure `decideNotification`, then request, skip, or retry
 * through `deferNotificationRequest` while the window lacks focus. A shared flag stops further
 * automatic requests once one has been made.
 */
package com.elvozo.app.chat.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import com.elvozo.app.chat.ChatLog
import kotlin.jvm.JvmStatic

object ChatPermissions {

    const val REQ_RECORD_AUDIO = 9001

    const val REQ_POST_NOTIFICATIONS = 9003

    const val REQ_CAMERA = 9005

    fun hasRecordAudio(activity: Activity): Boolean =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun ensureRecordAudio(activity: Activity): Boolean {
        if (hasRecordAudio(activity)) return true
        activity.requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQ_RECORD_AUDIO,
        )
        return false
    }

    /**
     * Only the first result is read because a single permission is requested. An empty array
     * counts as denied.
     */
    fun isRecordAudioGranted(requestCode: Int, grantResults: IntArray): Boolean =
        requestCode == REQ_RECORD_AUDIO &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED

    fun ensureCamera(activity: Activity): Boolean {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) return true
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        return false
    }

    /**
     * Below API 33 notifications need no runtime grant, so this is true there.
     */
    fun hasPostNotifications(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    enum class NotificationDecision { GRANTED, REQUEST, DEFER, SKIP }

    /**
     * Branch order matters: a user-initiated call requests even after an earlier request, while
     * automatic calls are skipped once a request was made and deferred while unfocused. For
     * example, (false, true, true, false) gives SKIP, but (false, true, false, true) gives
     * REQUEST.
     */
    fun decideNotification(
        hasPermission: Boolean,
        alreadyRequested: Boolean,
        hasWindowFocus: Boolean,
        userInitiated: Boolean,
    ): NotificationDecision = when {
        hasPermission -> NotificationDecision.GRANTED
        userInitiated -> NotificationDecision.REQUEST
        alreadyRequested -> NotificationDecision.SKIP
        hasWindowFocus -> NotificationDecision.REQUEST
        else -> NotificationDecision.DEFER
    }

    @Volatile
    private var notificationsRequested = false

    @JvmStatic
    @JvmOverloads
    fun ensurePostNotifications(
        activity: Activity,
        userInitiated: Boolean = false,
    ): Boolean {
        val hasPermission = hasPostNotifications(activity)
        when (decideNotification(
            hasPermission = hasPermission,
            alreadyRequested = notificationsRequested,
            hasWindowFocus = activity.hasWindowFocus(),
            userInitiated = userInitiated,
        )) {
            NotificationDecision.GRANTED -> return true
            NotificationDecision.SKIP -> {
                ChatLog.w("permission:notification skip already-requested")
                return false
            }
            NotificationDecision.DEFER -> {
                ChatLog.w("permission:notification defer unfocused")
                deferNotificationRequest(activity, attempt = 0)
                return false
            }
            NotificationDecision.REQUEST -> Unit
        }
        // Set before requesting so any deferred retry still pending sees it and does nothing.
        notificationsRequested = true
        ChatLog.w("permission:notification request userInitiated=$userInitiated")
        activity.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQ_POST_NOTIFICATIONS,
        )
        return false
    }

    private const val NOTIFICATION_MAX_DEFER = 3
    private const val NOTIFICATION_DEFER_MS = 600L

    /**
     * Retries at most `NOTIFICATION_MAX_DEFER` times, 600 ms apart. Attempts 0, 1 and 2 each post
     * a check and attempt 3 returns, so the wait is about 1.8 s at most. With no window decor view
     * nothing is scheduled.
     */
    private fun deferNotificationRequest(activity: Activity, attempt: Int) {
        if (attempt >= NOTIFICATION_MAX_DEFER) return
        val decor = activity.window?.decorView ?: return
        decor.postDelayed({
            // State is checked again on every run because during the delay the activity may have
            // ended, the permission may have been granted, or another request may have been made.
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            if (hasPostNotifications(activity) || notificationsRequested) return@postDelayed
            if (activity.hasWindowFocus()) {
                notificationsRequested = true
                ChatLog.w("permission:notification request after-focus")
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_POST_NOTIFICATIONS,
                )
            } else {
                deferNotificationRequest(activity, attempt + 1)
            }
        }, NOTIFICATION_DEFER_MS)
    }
}
