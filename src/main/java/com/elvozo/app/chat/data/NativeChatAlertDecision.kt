package com.elvozo.app.chat.data

/** 新消息提醒的判定结果：前台是否播放提示音、是否展示通知，以及使用的声音和音量。 */
data class NativeChatAlertDecision(
    val playForeground: Boolean = false,
    val showNotification: Boolean = false,
    val sound: String = "default",
    val volume: Int = 100
)
