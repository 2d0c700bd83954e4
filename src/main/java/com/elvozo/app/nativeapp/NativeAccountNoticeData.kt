/*
 * Reads account notices from a JSON root that may be wrapped in data, counts and filters the
 * unread ones, and builds the request body that marks notices as read.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray
import org.json.JSONObject

internal object NativeAccountNoticeData {
    const val CATEGORY_MERCHANT_VERIFICATION = "merchant_verification"
    const val CATEGORY_STORE_OWNER = "store_owner"

    fun parse(root: JSONObject): List<NativeAccountNotice> {
        val data = root.optJSONObject("data") ?: root
        val items = data.optJSONArray("notices") ?: return emptyList()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optLong("id")
            val title = item.text("title")
            // Notices without a positive id or a non-blank title are skipped, so an item with id 0
            // never appears.
            if (id <= 0 || title.isEmpty()) return@mapNotNull null
            NativeAccountNotice(id, item.text("category"), title, item.text("content"), item.text("readAt"), item.text("createdAt"))
        }
    }

    fun unreadCount(root: JSONObject): Int = (root.optJSONObject("data") ?: root).optInt("unreadCount", 0)
    fun merchantUnread(root: JSONObject): List<NativeAccountNotice> = parse(root).filter { it.category == CATEGORY_MERCHANT_VERIFICATION && it.readAt.isBlank() }

    fun markReadBody(notices: List<NativeAccountNotice>): JSONObject =
        JSONObject().put("noticeIds", JSONArray(notices.map { it.id }))

    private fun JSONObject.text(name: String): String {
        // The isNull check turns a JSON null into an empty string instead of the text null that
        // optString would return, so a null readAt counts as unread.
        if (isNull(name)) return ""
        return optString(name).trim()
    }
}
