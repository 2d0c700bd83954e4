/*
 * Builds request paths and JSON bodies for the business chat endpoints and hands each one to the
 * shared call helper, passing a method and body where needed. Most results then go through obj,
 * while getStores casts the result itself and removeFavorite ignores it. The methods don't depend
 * on each other and keep no state between calls.
 */
package com.elvozo.app.chat.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Client for the business chat APIs. */
class ChatApi(private val config: ApiConfig, private val store: AuthStore) {

    /**
     * The query text is URL-encoded as UTF-8 so spaces or ampersands can't break the query string.
     * A null, zero or negative beforeId leaves that parameter out.
     */
    suspend fun searchMessages(conversationId: Long, q: String, beforeId: Long?, limit: Int): JSONObject {
        val path = StringBuilder(
            "/api/business/conversations/$conversationId/messages/search?q=" +
                URLEncoder.encode(q, "UTF-8") + "&limit=" + limit,
        )
        if (beforeId != null && beforeId > 0) {
            path.append("&beforeId=$beforeId")
        }
        return obj(call(path.toString()))
    }

    /**
     * Only non-null arguments go into the PATCH body, so a null leaves that setting out of the
     * request; with both null the body is an empty object.
     */
    suspend fun updateMySettings(conversationId: Long, pinned: Boolean?, notifyMode: String?): JSONObject {
        val body = JSONObject()
        pinned?.let { body.put("pinned", it) }
        notifyMode?.let { body.put("notify_mode", it) }
        return obj(call("/api/business/conversations/$conversationId/me", method = "PATCH", body = body))
    }

    suspend fun getMessage(messageId: Long): JSONObject = obj(call("/api/business/messages/$messageId"))

    /**
     * Members are read from the conversation detail response, and a missing or non-array "members"
     * field gives an empty array instead of null.
     */
    suspend fun getMembers(conversationId: Long): JSONArray =
        obj(call("/api/business/conversations/$conversationId")).optJSONArray("members") ?: JSONArray()

    suspend fun getConversationFiles(
        conversationId: Long,
        type: String = "all",
        beforeId: Long? = null,
        limit: Int = 50,
    ): JSONObject {
        // Any type other than "file" or "video" falls back to "all", and the limit is clamped, so
        // 0 becomes 1 and 200 becomes 50.
        val safeType = if (type == "file" || type == "video") type else "all"
        val safeLimit = limit.coerceIn(1, 50)
        return obj(
            call(
                "/api/business/conversations/$conversationId/files?type=$safeType&limit=$safeLimit" +
                    (if (beforeId != null && beforeId > 0) "&beforeId=$beforeId" else ""),
            ),
        )
    }

    /**
     * A safe cast replaces obj here, so a response that isn't a JSONObject, or has no "stores"
     * array, gives an empty array.
     */
    suspend fun getStores(): JSONArray =
        (call("/api/business/stores") as? JSONObject)?.optJSONArray("stores") ?: JSONArray()

    suspend fun getStoreConversation(storeId: Long): JSONObject =
        obj(call("/api/business/store-conversations", method = "POST", body = JSONObject().put("storeId", storeId)))

    suspend fun convertToStore(conversationId: Long, storeId: Long): JSONObject =
        obj(
            call(
                "/api/business/conversations/$conversationId/convert-to-store",
                method = "POST",
                body = JSONObject().put("storeId", storeId),
            ),
        )

    suspend fun bindStoreByInvite(inviteCode: String): JSONObject =
        obj(call("/api/business/store-bindings", method = "POST", body = JSONObject().put("inviteCode", inviteCode)))

    suspend fun addFavorite(messageId: Long): JSONObject =
        obj(call("/api/business/messages/$messageId/favorite", method = "POST"))

    /**
     * The response is discarded and the method returns Unit.
     */
    suspend fun removeFavorite(messageId: Long) {
        call("/api/business/messages/$messageId/favorite", method = "DELETE")
    }
}
