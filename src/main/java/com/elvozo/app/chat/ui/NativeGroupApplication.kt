/*
 * Holds one group-creation application. statusLabel shows any status other than approved or
 * rejected as pending.
 */
package com.elvozo.app.chat.ui

internal data class NativeGroupApplication(
    val id: Long,
    val title: String,
    val announcement: String,
    val status: String,
    val requestedNumber: String?,
    val groupNumber: String?,
    val conversationId: Long?,
    val reason: String?,
    val applicantId: Long?,
) {
    val statusLabel: String
        get() = when (status) {
            "approved" -> "已通过"
            "rejected" -> "未通过"
            else -> "待审核"
        }

    /**
     * Entering needs both approval and a conversation id.
     */
    val canEnter: Boolean get() = status == "approved" && conversationId != null
}
