/*
 * Turns a presence-statistics JSON payload into a NativePresenceSnapshot after checking it belongs
 * to the expected user, and formats second counts for display. parse reads the nested online,
 * foreground, durations and sessions objects only when the payload is visible. The state maps are
 * both the allowed values and their display labels. settings and settingsBody read and build the
 * same shareStatistics flag.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal object NativePresenceData {
    /**
     * A linked map keeps insertion order, so iterating gives 7d, 30d, then all.
     */
    val windows = linkedMapOf("7d" to "近7天", "30d" to "近30天", "all" to "全部已记录时间")
    val onlineStates = mapOf(
        "online" to "连接在线", "offline" to "已确认断开连接", "unknown" to "连接状态未知"
    )
    val foregroundStates = mapOf(
        "active" to "前台活跃", "background" to "后台运行", "unknown" to "前台状态未知"
    )

    fun parse(root: JSONObject, expectedUserId: Long): NativePresenceSnapshot {
        val userId = NativePrivatePanelData.number(root, "userId")
        // Throws IllegalArgumentException for a non-positive id or another user's id, so a
        // response for the wrong person is rejected instead of parsed.
        require(userId > 0 && userId == expectedUserId) { "在线统计身份不匹配" }
        val visible = NativePrivatePanelData.flag(root, "visible")
        val sharing = NativePrivatePanelData.flag(root, "sharing")
        // A hidden snapshot carries only id, visibility and sharing; the nested objects are not
        // read, so they may be absent.
        if (!visible) return NativePresenceSnapshot(
            userId, false, sharing, null, null, null,
            null, null, null, null, null, null, null, null, null
        )
        // org.json's getJSONObject throws JSONException when a key is missing or not an object.
        val online = root.getJSONObject("online")
        val foreground = root.getJSONObject("foreground")
        val durations = root.getJSONObject("durations")
        val sessions = root.getJSONObject("sessions")
        val onlineState = NativePrivatePanelData.text(online, "state")
        val foregroundState = NativePrivatePanelData.text(foreground, "state")
        // Only states that are keys of the label maps get through, so a label lookup succeeds for
        // any parsed state.
        require(onlineState in onlineStates && foregroundState in foregroundStates) {
            "在线观察状态不可用"
        }
        return NativePresenceSnapshot(
            userId = userId,
            visible = true,
            sharing = sharing,
            online = onlineState,
            foreground = foregroundState,
            observedAt = NativePrivatePanelData.optionalText(online, "observedAt"),
            onlineSeconds = NativePrivatePanelData.number(durations, "onlineSeconds"),
            foregroundSeconds = NativePrivatePanelData.number(durations, "foregroundSeconds"),
            confirmedOfflineSeconds = NativePrivatePanelData.number(durations, "confirmedOfflineSeconds"),
            unknownSeconds = NativePrivatePanelData.number(durations, "unknownSeconds"),
            windowStart = NativePrivatePanelData.optionalText(durations, "windowStart"),
            windowEnd = NativePrivatePanelData.optionalText(durations, "windowEnd"),
            connectionCount = NativePrivatePanelData.number(sessions, "connectionCount"),
            firstObservedAt = NativePrivatePanelData.optionalText(sessions, "firstObservedAt"),
            lastObservedAt = NativePrivatePanelData.optionalText(sessions, "lastObservedAt")
        )
    }

    fun settings(root: JSONObject): Boolean = NativePrivatePanelData.flag(root, "shareStatistics")

    fun settingsBody(enabled: Boolean): JSONObject = JSONObject().put("shareStatistics", enabled)

    /**
     * Whole units only: 3725 gives 1 hour 2 minutes with the 5 seconds dropped, and 125 gives 2
     * minutes 5 seconds.
     */
    fun duration(seconds: Long?): String = when {
        seconds == null -> "未形成可靠记录"
        seconds < 0 -> throw IllegalArgumentException("Failed requirement.")
        seconds >= 3600 -> "${seconds / 3600}小时${seconds % 3600 / 60}分"
        seconds >= 60 -> "${seconds / 60}分${seconds % 60}秒"
        else -> "${seconds}秒"
    }
}
