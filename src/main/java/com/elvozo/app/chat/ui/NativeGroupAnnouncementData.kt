/*
 * Turns announcement and confirmation JSON into app models. Values come from the nested
 * "announcement_payload" object when it exists, with top-level keys as fallbacks. Every string
 * passes through clean, so missing values become empty text, never null, and counts and versions
 * are raised to at least zero.
 */
package com.elvozo.app.chat.ui

import org.json.JSONArray
import org.json.JSONObject

internal object NativeGroupAnnouncementData {
    fun fromDetail(json: JSONObject): NativeGroupAnnouncement {
        val payload = json.optJSONObject("announcement_payload")
        // If a payload object exists, its "text" is used even when empty; the top-level
        // "announcement" is read only when there is no payload.
        val content = payload?.clean("text") ?: json.clean("announcement")
        // Version and confirmRequired also prefer payload keys, with top-level values as defaults.
        // For example, a payload without a version and a top-level announcement_version of 3 gives
        // 3, and -1 becomes 0.
        return NativeGroupAnnouncement(
            title = json.clean("title").ifBlank { "群公告" },
            text = content,
            imageUrl = payload?.clean("imageUrl").orEmpty(),
            linkUrl = payload?.clean("linkUrl").orEmpty(),
            version = (payload?.optInt("version", json.optInt("announcement_version", 0))
                ?: json.optInt("announcement_version", 0)).coerceAtLeast(0),
            confirmRequired = payload?.optBoolean(
                "confirmRequired",
                json.optBoolean("announcement_confirm_required", false),
            ) ?: json.optBoolean("announcement_confirm_required", false),
            confirmed = json.optBoolean("announcement_confirmed", false),
            canManage = json.optBoolean("can_manage", false),
        )
    }

    fun confirmations(json: JSONObject): NativeAnnouncementConfirmations =
        NativeAnnouncementConfirmations(
            version = json.optInt("version", 0).coerceAtLeast(0),
            confirmRequired = json.optBoolean("confirm_required", false),
            totalCount = json.optInt("total_count", 0).coerceAtLeast(0),
            confirmed = json.optJSONArray("confirmations").members(),
            unconfirmed = json.optJSONArray("unconfirmed").members(),
        )

    /**
     * A missing array gives an empty list.
     */
    private fun JSONArray?.members(): List<NativeAnnouncementMember> =
        this?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                val value = array.optJSONObject(index) ?: return@mapNotNull null
                // Elements that are not objects, or whose user_id is missing or not positive, are
                // skipped without failing the list. A blank name becomes "成员42" for id 42.
                val id = value.optLong("user_id", 0)
                if (id <= 0) return@mapNotNull null
                NativeAnnouncementMember(
                    userId = id,
                    displayName = value.clean("display_name").ifBlank { "成员$id" },
                    confirmedAt = value.clean("confirmed_at"),
                )
            }
        }.orEmpty()

    // Trimmed string value; a missing key or the literal "null" becomes empty.
    private fun JSONObject.clean(key: String): String =
        optString(key, "").takeUnless { it == "null" }.orEmpty().trim()
}
