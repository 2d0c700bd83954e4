/*
 * Chooses which of four message modes applies, each with a label and ARGB panel and text colours.
 */
package com.elvozo.app.chat.data

object NativeChatWorkModeData {
    enum class Mode(
        val label: String,
        val panelColor: Int,
        val textColor: Int,
    ) {
        ORDINARY("普通消息", 0xFFF4FAF6.toInt(), 0xFF075D40.toInt()),
        RECEPTION("接待", 0xFFE8F7EE.toInt(), 0xFF075D40.toInt()),
        COMPLETION("会话结束", 0xFFFFF1F0.toInt(), 0xFFA61B1B.toInt()),
        TRANSFER("转接", 0xFFEDF5FF.toInt(), 0xFF145EA8.toInt()),
    }

    fun route(
        pendingReceptionTicketId: Long?,
        pendingCompletionTicketId: Long?,
        hasTransfer: Boolean,
    ): Mode =
        when {
            // Transfer wins, then a positive completion ticket, then a positive reception ticket;
            // null counts as zero, so route(5, 7, false) gives COMPLETION.
            hasTransfer -> Mode.TRANSFER
            (pendingCompletionTicketId ?: 0L) > 0L -> Mode.COMPLETION
            (pendingReceptionTicketId ?: 0L) > 0L -> Mode.RECEPTION
            else -> Mode.ORDINARY
        }
}
