/*
 * Wraps the business conversation endpoints for solitaires, check-ins and chat exports as suspend
 * functions. Each builds a path from the conversation id and item id, passes it to call with an
 * optional method and JSON body, and hands the result to obj. The export methods share an exportId
 * path segment, but only the download goes through download and returns a raw Response.
 */
package com.elvozo.app.chat.net

import com.elvozo.app.chat.ui.NativePhraseLibrary
import java.io.IOException
import java.net.URISyntaxException
import okhttp3.Response
import org.json.JSONObject

class ChatApi {
    suspend fun closeSolitaire(conversationId: Long, solitaireId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/solitaires/$solitaireId/close", method = "POST"))
    }

    suspend fun createCheckin(conversationId: Long, title: String?): JSONObject {
        // Under org.json, a null title removes the key, so the body is then an empty object.
        val body = JSONObject().put("title", title)
        return obj(call("/api/business/conversations/$conversationId/checkins", method = "POST", body = body))
    }

    suspend fun getCheckins(conversationId: Long, limit: Int = 20): JSONObject {
        // Keep the requested page size within 1..50
        val safeLimit = limit.coerceIn(1, 50)
        return obj(call("/api/business/conversations/$conversationId/checkins?limit=$safeLimit"))
    }

    suspend fun getCheckin(conversationId: Long, checkinId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/checkins/$checkinId"))
    }

    suspend fun checkIn(conversationId: Long, checkinId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/checkins/$checkinId/check-in", method = "POST"))
    }

    suspend fun closeCheckin(conversationId: Long, checkinId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/checkins/$checkinId/close", method = "POST"))
    }

    suspend fun createChatExport(conversationId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/export", method = "POST"))
    }

    suspend fun getChatExportStatus(conversationId: Long, exportId: Long): JSONObject {
        return obj(call("/api/business/conversations/$conversationId/export/$exportId/status"))
    }

    /**
     * Declares checked exceptions so Java callers must handle them.
     */
    @Throws(ChatApiException::class, IOException::class, URISyntaxException::class)
    suspend fun downloadChatExport(conversationId: Long, exportId: Long): Response {
        return download("/api/business/conversations/$conversationId/export/$exportId/download")
    }

    private data class PhraseCacheEntry(
        val loadedAt: Long,
        val value: NativePhraseLibrary,
    )
}
