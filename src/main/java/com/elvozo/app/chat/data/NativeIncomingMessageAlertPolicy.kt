/*
 * Reads chat alert preferences from settings JSON of several shapes and decides how an incoming
 * message may alert. parse normalises sound and volume. decide combines those preferences with
 * facts about the message and conversation to choose between a foreground sound and a background
 * notification.
 */
package com.elvozo.app.chat.data

import org.json.JSONObject

internal object NativeIncomingMessageAlertPolicy {
    /**
     * These are the only allowed sound names; parse replaces any other value with default.
     */
    val sounds = listOf(
        "default",
        "soft",
        "bell",
        "clear",
        "double",
        "urgent",
        "strong",
        "none"
    )

    /**
     * A non-positive selected identity falls back to the account user. A non-positive senderId is
     * never treated as self.
     */
    fun senderIsSelf(
        senderId: Long,
        accountUserId: Long,
        selectedIdentityId: Long
    ): Boolean = senderId > 0L &&
        senderId == (selectedIdentityId.takeIf { it > 0L } ?: accountUserId)

    fun parse(rawRoot: JSONObject?): NativeChatAlertPreferences {
        val root = rawRoot ?: JSONObject()
        // Top-level alert keys win, then notifications, then preferences.notifications. A data
        // wrapper is parsed recursively; otherwise defaults apply.
        val source = when {
            root.has("chatMuted") || root.has("chatSound") || root.has("chatSoundVolume") -> root
            root.optJSONObject("notifications") != null -> root.optJSONObject("notifications")!!
            root.optJSONObject("preferences")?.optJSONObject("notifications") != null ->
                root.optJSONObject("preferences")!!.optJSONObject("notifications")!!
            root.optJSONObject("data") != null -> return parse(root.optJSONObject("data"))
            else -> JSONObject()
        }
        val soundValue = source.optString("chatSound", "default")
        // A null root yields unmuted, default sound and volume 100. Out-of-range volumes are
        // clamped, so 150 becomes 100 and -5 becomes 0.
        return NativeChatAlertPreferences(
            muted = source.optBoolean("chatMuted", false),
            sound = soundValue.takeIf { it in sounds } ?: "default",
            volume = source.optInt("chatSoundVolume", 100).coerceIn(0, 100)
        )
    }

    /** 只有实时到达、非自发送、新落库、非系统消息且符合会话提醒模式的消息才允许触发前台声音或系统提醒。*/
    fun decide(
        liveArrival: Boolean,
        isNewServerRow: Boolean,
        senderIsSelf: Boolean,
        messageType: String,
        notifyMode: String,
        mentionedMe: Boolean,
        foreground: Boolean,
        preferences: NativeChatAlertPreferences,
        conversationVolume: Int = preferences.volume,
        hasConversationSound: Boolean = true,
        sourceIdentityId: Long = 0L,
        selectedIdentityId: Long = 0L
    ): NativeChatAlertDecision {
        // 消息来源身份与当前选中身份不一致时不提醒。
        if (sourceIdentityId != selectedIdentityId) {
            return NativeChatAlertDecision()
        }
        val effectiveNotify = notifyMode.ifBlank { "all" }
        if (!liveArrival || !isNewServerRow || senderIsSelf || messageType == "system") {
            return NativeChatAlertDecision()
        }
        // In mentions mode only messages that mention the user get past this point; any
        // unrecognised mode behaves like all.
        if (effectiveNotify == "none" || (effectiveNotify == "mentions" && !mentionedMe)) {
            return NativeChatAlertDecision()
        }
        val clampedConversationVolume = conversationVolume.coerceIn(0, 100)
        // Any one of these silences the sound: global mute, sound none, conversation volume 0, or
        // no conversation sound.
        val audible = !preferences.muted &&
            preferences.sound != "none" &&
            clampedConversationVolume > 0 &&
            hasConversationSound
        // The background notification ignores audible, so a muted user in the background still
        // gets showBackgroundNotification true.
        return NativeChatAlertDecision(
            playForeground = foreground && audible,
            showNotification = !foreground,
            sound = preferences.sound,
            volume = clampedConversationVolume
        )
    }
}
