/*
 * Defines the four chat-list row kinds: one shared header object, a timestamped divider, a system
 * notice, and a wrapped message.
 */
package com.elvozo.app.chat.ui.adapter

import com.elvozo.app.chat.data.MessageEntity

/** 展示行的数据模型。 */
sealed class MsgRow {
    object Header : MsgRow()
    data class TimeDivider(val at: Long) : MsgRow()
    /** [recalledMessage] 为撤回提示对应的原消息；普通系统提示行这个字段为 null。 */
    data class SystemNotice(val text: String, val recalledMessage: MessageEntity? = null) : MsgRow()
    data class Message(val m: MessageEntity) : MsgRow()
}
