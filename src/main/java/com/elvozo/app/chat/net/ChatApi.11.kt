/*
 * Builds request paths under /api/business/conversations/{id} and hands each to call, with an
 * optional HTTP method and JSON body. Methods that return data pass call's result through obj.
 * Most group settings share one PATCH on the conversation path, each sending only the field or two
 * it changes. Nickname, leave and mute-all use their own sub-paths. No state is kept between
 * calls, so the methods can run in any order.
 */
package com.elvozo.app.chat.net

import org.json.JSONObject

// Conversation-level request methods: fetching highlights and details, and updating
// group settings such as member visibility, title, nicknames, contact restriction,
// anti-flood limits, mute-all, archiving and leaving.
class ChatApi {

    suspend fun getHighlights(conversationId: Long, beforeId: Long?, limit: Int): JSONObject {
        // The limit is always sent unchecked, so zero or negative values go through as-is. For
        // example, id 7 and limit 20 give /api/business/conversations/7/highlights?limit=20.
        val path = StringBuilder("/api/business/conversations/").append(conversationId).append("/highlights?limit=").append(limit)
        // beforeId is appended only when it is present and positive, so null, 0 and -5 all produce
        // the same path with no beforeId.
        if (beforeId != null && beforeId.toLong() > 0L) {
            path.append("&beforeId=").append(beforeId)
        }
        return obj(call(path.toString()))
    }

    suspend fun getConversationDetail(conversationId: Long): JSONObject {
        return obj(call("/api/business/conversations/" + conversationId))
    }

    suspend fun updateGroupMemberListVisibility(conversationId: Long, visibleToAll: Boolean): JSONObject {
        val body = JSONObject().put("member_list_visible_to_all", visibleToAll)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateGroupTitle(conversationId: Long, title: String?): JSONObject {
        // With org.json, putting a null value removes the key, so a null title sends an empty
        // body; updateMyNickname behaves the same way.
        val body = JSONObject().put("title", title)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateMyNickname(conversationId: Long, nickname: String?): JSONObject {
        val body = JSONObject().put("nickname", nickname)
        return obj(call("/api/business/conversations/" + conversationId + "/me", "PATCH", body))
    }

    suspend fun updateGroupMemberNicknameVisibility(conversationId: Long, visible: Boolean): JSONObject {
        val body = JSONObject().put("show_member_nicknames", visible)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateGroupContactRestriction(conversationId: Long, restricted: Boolean): JSONObject {
        val body = JSONObject().put("member_contact_restricted", restricted)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    suspend fun updateGroupAntiFlood(conversationId: Long, windowSeconds: Int, maxMessages: Int): JSONObject {
        // Both anti-flood limits go in one PATCH, so they are always changed together.
        val body = JSONObject()
            .put("anti_flood_window_seconds", windowSeconds)
            .put("anti_flood_max_messages", maxMessages)
        return obj(call("/api/business/conversations/" + conversationId, "PATCH", body))
    }

    /**
     * The result of call is discarded here and in leaveConversation, unlike the PATCH methods.
     */
    suspend fun archiveConversation(conversationId: Long) {
        call("/api/business/conversations/" + conversationId, "DELETE")
    }

    suspend fun leaveConversation(conversationId: Long) {
        call("/api/business/conversations/" + conversationId + "/leave", "POST")
    }

    suspend fun updateGroupMuteAll(conversationId: Long, muted: Boolean, until: String? = null): JSONObject {
        // A null until falls back to JSONObject.NULL, so the key is sent as an explicit JSON null
        // instead of being dropped.
        val body = JSONObject().put("muted", muted).put("until", until ?: JSONObject.NULL)
        return obj(call("/api/business/conversations/" + conversationId + "/mute-all", "POST", body))
    }
}
