/*
 * One person on a conversation avatar; a null url means no image load.
 */
package com.elvozo.app.chat.ui.widget

data class ConversationAvatarMember(
    val userId: Long,
    val name: String,
    val url: String?,
)
