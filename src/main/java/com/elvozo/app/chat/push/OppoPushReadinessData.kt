/*
 * Turns the server's OPPO push readiness JSON into an OppoPushServerReadiness and builds
 * user-facing status text from local and server checks. parse checks the payload,
 * unavailableMessage covers a failed request, and status walks the setup conditions in order to
 * pick one line.
 */
package com.elvozo.app.chat.push

import org.json.JSONObject

internal object OppoPushReadinessData {
    fun parse(value: JSONObject): OppoPushServerReadiness {
        // A payload whose vendor is not "oppo" throws IllegalArgumentException; missing booleans
        // read as false and a missing count as 0.
        require(value.optString("vendor") == "oppo") { "OPPO 推送状态响应无效" }
        return OppoPushServerReadiness(
            serverConfigured = value.optBoolean("server_configured"),
            registeredDevices = value.optInt("registered_devices").coerceAtLeast(0),
            currentDeviceRegistered = value.optBoolean("current_device_registered"),
            deliveryReady = value.optBoolean("delivery_ready"),
            latestAppVersion = value.optString("latest_app_version").takeIf(String::isNotBlank),
            lastSeenAt = value.optString("last_seen_at").takeIf(String::isNotBlank),
        )
    }

    /**
     * Only 404 is read as a server without this endpoint; null, meaning no HTTP response, and
     * every other code get the network retry text.
     */
    fun unavailableMessage(http: Int?): String = if (http == 404) {
        "当前服务器版本尚未提供离线提醒状态接口"
    } else {
        "服务端状态暂不可用，请检查网络后重试"
    }

    fun status(
        configured: Boolean,
        consented: Boolean,
        notificationGranted: Boolean,
        registrationReady: Boolean,
        boundToCurrentUser: Boolean,
        serverConfigured: Boolean?,
        serverDeviceRegistered: Boolean? = null,
        deliveryReady: Boolean? = null,
    ): String = when {
        // The first failing check wins, so order matters: configured and consented with
        // notifications off returns the permission text whatever the later arguments are.
        !configured -> "当前安装包未配置 OPPO 推送凭据"
        !consented -> "未启用；不会初始化 OPPO PUSH SDK"
        !notificationGranted -> "手机通知权限未开启"
        !registrationReady -> "正在获取手机推送标识"
        !boundToCurrentUser -> "手机推送标识尚未绑定当前账号"
        serverConfigured == false -> "服务器 OPPO 推送通道未配置"
        serverConfigured == null -> "本机已绑定；正在检查服务器推送通道"
        // Null server arguments mean that check has not finished; with serverDeviceRegistered true
        // and deliveryReady null, the next branch still reports not ready.
        serverDeviceRegistered == null -> "正在核对服务器本机推送绑定"
        serverDeviceRegistered == false -> "服务器未找到本机推送绑定，请刷新重试"
        deliveryReady != true -> "服务器推送通道尚未完全就绪，请刷新重试"
        else -> "已启用 OPPO 系统离线消息提醒"
    }
}
