/*
 * Supplies a Comparator for ordering MessageEntity lists, for example with sortedWith.
 */
package com.elvozo.app.chat.data

/** 按 serverId 降序排列消息，serverId 为空时按 0 处理 */
class MessageServerIdDescendingComparator : Comparator<MessageEntity> {
    /**
     * o2 is passed first to reverse the order, so serverId 5 against 3 returns a negative value
     * and 5 sorts first.
     */
    override fun compare(o1: MessageEntity, o2: MessageEntity): Int =
        compareValues(o2.serverId ?: 0L, o1.serverId ?: 0L)
}
