/*
 * Builds the list of people a conversation avatar shows. A direct chat yields exactly one member,
 * taken from the other user's fields. Any other type parses a JSON array of objects with user_id,
 * display_name and avatar_url keys.
 */
package com.elvozo.app.chat.ui.widget

import com.elvozo.app.chat.data.ConversationEntity
import org.json.JSONArray

object ConversationAvatarData {
    fun isMainPublic(conversation: ConversationEntity): Boolean =
        conversation.publicChannelKey == "general"

    fun members(conversation: ConversationEntity): List<ConversationAvatarMember> {
        // For a direct chat the conversation id stands in as userId when otherUserId is null.
        if (conversation.type == "direct") {
            return listOf(
                ConversationAvatarMember(
                    conversation.otherUserId ?: conversation.id,
                    conversation.title,
                    conversation.otherUserAvatarUrl,
                ),
            )
        }
        // A null column parses as an empty array, and only the first nine entries are read.
        // getLong throws if an entry lacks a numeric user_id.
        val array = JSONArray(conversation.avatarMembersJson ?: "[]")
        return (0 until minOf(array.length(), 9)).map { index ->
            val item = array.getJSONObject(index)
            ConversationAvatarMember(
                userId = item.getLong("user_id"),
                // optString yields the literal "null" for JSON nulls
                name = item.optString("display_name").takeIf { it != "null" }.orEmpty(),
                url = item.optString("avatar_url").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}
