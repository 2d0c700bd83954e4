/*
 * Checks whether a message is among the server's pinned highlights. It pages backward with a
 * beforeId cursor until the message turns up or the server reports no further pages.
 */
package com.elvozo.app.chat.data

import org.json.JSONObject

internal object NativeHighlightLookup {
    /** 沿服务端置顶游标逐页检查完整列表。*/
    suspend fun contains(
        messageId: Long,
        page: suspend (beforeId: Long?) -> JSONObject
    ): Boolean {
        require(messageId > 0L)
        var beforeId: Long? = null
        do {
            val result = page(beforeId)
            val items = result.getJSONArray("highlights")
            // A missing or non-boolean has_more throws rather than being treated as the last page.
            val hasMore = result.opt("has_more") as? Boolean
                ?: throw IllegalStateException("置顶列表缺少分页状态")
            var nextCursor = beforeId
            var found = false
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val id = NativeMessageActionData.number(item, "id")
                val highlightedMessageId = NativeMessageActionData.number(item, "message_id")
                // Ids must be positive and strictly falling within a page and across pages. For
                // example, a page of 9, 7, 4 makes 4 the next cursor, and any repeated or rising
                // id fails.
                require(id > 0L && highlightedMessageId > 0L && (nextCursor == null || id < nextCursor)) {
                    "置顶列表游标无效"
                }
                nextCursor = id
                found = found || highlightedMessageId == messageId
            }
            // The whole page is checked before returning, so an invalid later item still fails
            // even when a match came earlier.
            if (found) return true
            if (!hasMore) return false
            // A page that claims more but brings no items would repeat the same request forever,
            // so it fails instead.
            require(items.length() > 0 && nextCursor != beforeId) { "置顶列表分页未推进" }
            beforeId = nextCursor
        } while (true)
    }
}
