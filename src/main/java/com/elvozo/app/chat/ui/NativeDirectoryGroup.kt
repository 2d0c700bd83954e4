/*
 * Describes a listed group and derives, from its join fields, whether it can be entered and which
 * status text to show.
 */
package com.elvozo.app.chat.ui

data class NativeDirectoryGroup(
    val groupNumber: String,
    val title: String,
    val joined: Boolean,
    val conversationId: Long?,
    val joinStatus: String,
    val canApply: Boolean,
    val requestId: Long?,
) {
    /**
     * All three conditions must hold, so a member row with a null conversationId still cannot be
     * entered.
     */
    val canEnter: Boolean
        get() = joined && joinStatus == "member" && conversationId != null
    /**
     * Any unknown status falls to the last branch; canApply only changes the rejected text.
     */
    val statusMessage: String
        get() = when (joinStatus) {
            "member" -> "你已加入该群"
            "pending" -> "入群申请已提交，等待群主或管理员审核"
            "rejected" -> if (canApply) "申请未通过，可以重新申请" else "申请未通过"
            else -> "群主或管理员审核通过后才能进入群聊"
        }
}
