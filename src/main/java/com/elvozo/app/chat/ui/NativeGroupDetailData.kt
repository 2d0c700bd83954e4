/*
 * Turns a group chat's detail JSON into an immutable snapshot of its settings, permissions and
 * member list. fromJson reads every field with a fallback default, clamps numeric ranges and hands
 * the members array to parseMembers. Members are parsed before the other fields because
 * memberCount is floored at the number of members actually parsed. Only storeId and groupNumber
 * are nullable at this level, so callers can read every other field directly.
 */
package com.elvozo.app.chat.ui

import org.json.JSONArray
import org.json.JSONObject

data class NativeGroupDetailData(
    val title: String,
    val conversationType: String,
    val announcement: String,
    val announcementVersion: Int,
    val announcementConfirmRequired: Boolean,
    val announcementConfirmed: Boolean,
    val memberRole: String,
    val memberCount: Int,
    val pinned: Boolean,
    val notifyMode: String,
    val specialSound: String,
    val customSound: String,
    val nickname: String,
    val joinApprovalRequired: Boolean,
    val showMemberNicknames: Boolean,
    val memberContactRestricted: Boolean,
    val muted: Boolean,
    val muteAll: Boolean,
    val muteAllUntil: String,
    val canManage: Boolean,
    val members: List<NativeGroupMember>,
    val canViewMembers: Boolean,
    val memberListVisibleToAll: Boolean,
    val canSetMemberListVisibility: Boolean,
    val isPublic: Boolean,
    val storeId: Long? = null,
    val antiFloodWindowSeconds: Int = 0,
    val antiFloodMaxMessages: Int = 0,
    val groupNumber: String? = null,
    val platformGroupManager: Boolean = false,
) {
    /**
     * Mirrors canManage only; platformGroupManager is a separate flag and does not feed into this
     * value.
     */
    val isGroupManager: Boolean
        get() = canManage

    companion object {
        fun fromJson(json: JSONObject): NativeGroupDetailData {
            val members = parseMembers(json.optJSONArray("members"))
            // A non-blank text inside announcement_payload wins over the top-level announcement
            // string. For example, a payload text of "  " falls back to the announcement value, or
            // to an empty string when that key is absent.
            val announcement = json.optJSONObject("announcement_payload")
                ?.optString("text")
                ?.takeIf { it.isNotBlank() }
                ?: json.optString("announcement", "")
            // The clamps keep values in range. member_count 3 with 5 parsed members gives 5. A
            // literal "null" custom_sound becomes empty. store_id 0 or below becomes null.
            // anti_flood_window_seconds 5000 becomes 3600. A negative announcement_version becomes
            // 0.
            return NativeGroupDetailData(
                title = json.optString("title", "群详情").ifBlank { "群详情" },
                conversationType = json.optString("conversation_type", "group"),
                announcement = announcement,
                announcementVersion = json.optInt("announcement_version", 0).coerceAtLeast(0),
                announcementConfirmRequired = json.optBoolean("announcement_confirm_required", false),
                announcementConfirmed = json.optBoolean("announcement_confirmed", false),
                memberRole = json.optString("member_role", "member").ifBlank { "member" },
                memberCount = json.optInt("member_count", members.size).coerceAtLeast(members.size),
                pinned = json.optBoolean("pinned", false),
                notifyMode = json.optString("notify_mode", "all").ifBlank { "all" },
                specialSound = json.optString("special_sound", "default").ifBlank { "default" },
                customSound = json.optString("custom_sound", "").takeUnless { it == "null" } ?: "",
                nickname = if (json.isNull("nickname")) "" else json.optString("nickname", ""),
                joinApprovalRequired = json.optBoolean("join_approval_required", true),
                showMemberNicknames = json.optBoolean("show_member_nicknames", true),
                memberContactRestricted = json.optBoolean("member_contact_restricted", false),
                muted = json.optBoolean("is_muted", false),
                muteAll = json.optBoolean("mute_all", false),
                muteAllUntil = json.optString("mute_all_until", "").takeUnless { it == "null" } ?: "",
                canManage = json.optBoolean("can_manage", false),
                platformGroupManager = json.optBoolean("platform_group_manager", false),
                members = members,
                canViewMembers = json.optBoolean("can_view_members", false),
                memberListVisibleToAll = json.optBoolean("member_list_visible_to_all", false),
                canSetMemberListVisibility = json.optBoolean("can_set_member_list_visibility", false),
                isPublic = json.optBoolean("is_public", false),
                storeId = json.optLong("store_id", 0L).takeIf { it > 0 },
                antiFloodWindowSeconds = json.optInt("anti_flood_window_seconds", 0).coerceIn(0, 3600),
                antiFloodMaxMessages = json.optInt("anti_flood_max_messages", 0).coerceIn(0, 100),
                groupNumber = if (json.has("group_number") && !json.isNull("group_number")) {
                    // group_number must be a JSON string. A numeric value fails the cast, and
                    // requireNotNull then throws IllegalArgumentException out of fromJson. The
                    // string goes through validateNumber with false as its second argument.
                    NativeGroupApplicationData.validateNumber(
                        requireNotNull(json.opt("group_number") as? String) { "群号必须为文字" },
                        false,
                    )
                } else {
                    // Taken when the key is absent or holds JSON null, so the group has no number.
                    null
                },
            )
        }

        /**
         * Builds the list with capacity equal to the array length. A null array yields an empty
         * list rather than an error.
         */
        private fun parseMembers(array: JSONArray?): List<NativeGroupMember> {
            if (array == null) return emptyList()
            return buildList(array.length()) {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped, so the result can be shorter
                    // than the array.
                    val item = array.optJSONObject(index) ?: continue
                    val userId = item.optLong("user_id", 0)
                    // A missing, zero or negative user_id drops the entry entirely. memberCount
                    // can therefore exceed the list size but never fall below it.
                    if (userId <= 0) continue
                    // A blank avatar_url or the literal string "null" becomes a null avatarUrl. A
                    // blank role defaults to "member", and the time fields default to empty
                    // strings.
                    add(
                        NativeGroupMember(
                            userId = userId,
                            displayName = item.optString("display_name", ""),
                            avatarUrl = item.optString("avatar_url", "").takeIf { it.isNotBlank() && it != "null" },
                            role = item.optString("member_role", "member").ifBlank { "member" },
                            nickname = if (item.isNull("nickname")) "" else item.optString("nickname", ""),
                            joinedAt = item.optString("joined_at", "").takeUnless { it == "null" } ?: "",
                            mutedUntil = item.optString("muted_until", "").takeUnless { it == "null" } ?: "",
                        ),
                    )
                }
            }
        }
    }
}
