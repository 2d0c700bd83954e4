package com.elvozo.app.chat.data

/** 接收端的声音偏好。 */
data class NativeChatAlertPreferences(
    val muted: Boolean = false,
    val sound: String = "default",
    val volume: Int = 100
)
