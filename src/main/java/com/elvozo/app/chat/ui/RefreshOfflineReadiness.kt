/*
 * Fetches the user's push readiness from the server, then fills two views: a status line from
 * local push state and the server's answer, and a detail line with server configuration, device
 * count, and optional latest version and binding time. Cancellation is rethrown; any other failure
 * replaces only the details text.
 */
package com.elvozo.app.chat.ui

import android.widget.TextView

import com.elvozo.app.chat.net.ChatApiException
import com.elvozo.app.chat.push.OppoPushReadinessData
import com.elvozo.app.chat.push.OppoPushRegistration
import com.elvozo.app.chat.push.OppoPushServerReadiness

import java.util.concurrent.CancellationException

internal suspend fun refreshOfflineReadiness(activity: NativeContactsActivity, offlineStatus: TextView, offlineDetails: TextView) {
    try {
        // The server call comes first, so if it fails the status text keeps its old value.
        val readiness: OppoPushServerReadiness = OppoPushRegistration.serverReadiness(activity)
        offlineStatus.text = OppoPushReadinessData.status(
            OppoPushRegistration.configured(),
            OppoPushRegistration.consented(activity),
            ChatPermissions.hasPostNotifications(activity),
            OppoPushRegistration.registrationReady(activity),
            OppoPushRegistration.boundToCurrentUser(activity),
            readiness.serverConfigured,
            readiness.currentDeviceRegistered,
            readiness.deliveryReady,
        )
        val details = buildString {
            append("服务端通道：")
            append(if (readiness.serverConfigured) "已配置" else "未配置")
            append("；本账号设备：")
            append(readiness.registeredDevices)
            append(" 台")
            // The version and last-seen parts are added only when they are non-null.
            readiness.latestAppVersion?.let { append("，最近版本 ").append(it) }
            readiness.lastSeenAt?.let { append("，最近绑定 ").append(it) }
        }
        offlineDetails.text = details
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An HTTP status is passed only for ChatApiException; other errors pass null.
        offlineDetails.text = OppoPushReadinessData.unavailableMessage((e as? ChatApiException)?.http)
    }
}
