/*
 * Chooses a sender caption for a message, checking the automatic flag before any stored name.
 */
package com.elvozo.app.chat.ui

object NativeMessageNameData {
    fun label(mine: Boolean, automatic: Boolean, messageName: String?, currentName: String?): String =
        when {
            automatic -> "群机器人 · 自动回复"
            !messageName.isNullOrBlank() -> messageName
            mine -> currentName?.takeIf { it.isNotBlank() } ?: "我"
            else -> "未知用户"
        }
}
