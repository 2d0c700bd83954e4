/*
 * Replaces a reply quote's text with the muted recalled label once the quoted message is confirmed
 * to no longer exist.
 */
package com.elvozo.app.chat.ui.adapter

import android.widget.TextView
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appTextColor

/** 被回复消息已删除（原文 [id] 已不存在）。 */
internal suspend fun MessageAdapter.Host.bindQuoteRecalled(
    id: Long,
    qt: TextView,
    m: MessageEntity,
    adapter: MessageAdapter,
) {
    // If the original still exists, the quote view is left unchanged.
    if (hasMessage(id)) return
    // 视图已被复用到其他消息时不再改动
    if (qt.tag != m.localId) return
    qt.appTextColor { AppColors.muted }
    qt.text = adapter.strReplyRecalled
}
