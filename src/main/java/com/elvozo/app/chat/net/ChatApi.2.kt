/*
 * Sends requests to the business chat endpoints to join a group by number, inspect and resolve QR
 * codes in chat messages, and read or write chat phrases, then turns the JSON replies into the
 * UI's native types. Each method checks its ids first, hands a path to call (or a built request to
 * qrResponse), and passes the reply to a NativeChat*Data parser. Conversation phrase lookups share
 * phraseCache: chatPhrases fills it after each parse, and cachedChatPhrases only reads it. A cache
 * hit therefore needs an earlier chatPhrases call with the same arguments.
 */
package com.elvozo.app.chat.net

import android.os.SystemClock
import com.elvozo.app.chat.ui.NativeChatPhrase
import com.elvozo.app.chat.ui.NativeChatPhraseData
import com.elvozo.app.chat.ui.NativeChatQrData
import com.elvozo.app.chat.ui.NativeDirectoryGroup
import com.elvozo.app.chat.ui.NativeGroupDirectoryData
import com.elvozo.app.chat.ui.NativePhraseLibrary
import com.elvozo.app.chat.ui.NativePrivatePanelData
import com.elvozo.app.chat.ui.NativeQrChoice
import com.elvozo.app.chat.ui.NativeQrInspection
import com.elvozo.app.chat.ui.NativeQrResolution
import com.elvozo.app.chat.ui.NativeQrSource
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ChatApi {

    suspend fun requestQrGroup(number: String, actor: AuthStore.Snapshot): NativeDirectoryGroup {
        // Only 5 to 8 ASCII digits pass, so "12345" is accepted while "1234" or "12a45" throw
        // IllegalArgumentException before any request is built. This keeps the number a plain
        // digit segment in the path.
        require(number.matches(Regex("[0-9]{5,8}")))
        val request = Request.Builder()
            .url(full("/api/business/group-directory/$number/join-requests"))
            .header("Authorization", "Bearer ${actor.token}")
            .post("".toRequestBody("application/json".toMediaType()))
            .build()
        return NativeGroupDirectoryData.joinResult(qrResponse(request, actor), number)
    }

    suspend fun inspectChatQr(
        cid: Long,
        mid: Long,
        version: Long
    ): NativeQrInspection {
        // All three ids must be positive. Zero or a negative value fails here, before any network
        // call.
        require(cid > 0L && mid > 0L && version > 0L)
        return NativeChatQrData.inspection(
            call(
                "/api/business/conversations/$cid/messages/$mid/qr/inspect",
                "POST",
                NativeChatQrData.inspectionBody(version)
            ) as? JSONObject ?: error("二维码响应格式错误"),
            cid,
            mid,
            version
        )
    }

    suspend fun resolveChatQr(
        source: NativeQrSource,
        choice: NativeQrChoice
    ): NativeQrResolution {
        require(source.conversationId > 0L && source.messageId > 0L)
        return NativeChatQrData.resolution(
            call(
                "/api/business/conversations/${source.conversationId}/messages/${source.messageId}/qr/resolve",
                "POST",
                NativeChatQrData.resolveBody(source, choice)
            ) as? JSONObject ?: error("二维码响应格式错误"),
            source,
            choice
        )
    }

    private fun phraseObject(value: Any?): JSONObject {
        return value as? JSONObject ?: error("服务器短句响应格式错误")
    }

    /**
     * Entries are keyed by phraseCacheKey. A later load with the same key replaces an entry, and
     * nothing here removes one.
     */
    private val phraseCache = ConcurrentHashMap<String, PhraseCacheEntry>()

    private fun phraseCacheKey(
        conversationId: Long,
        storeId: Long?,
        scene: String,
        query: String
    ) =
        listOf(conversationId, storeId ?: 0L, scene, query).joinToString("|")

    fun cachedChatPhrases(
        conversationId: Long,
        storeId: Long? = null,
        scene: String = "",
        query: String = "",
        maxAgeMs: Long = 30_000L
    ): NativePhraseLibrary? {
        val entry = phraseCache[phraseCacheKey(conversationId, storeId, scene, query)]
        // An entry is fresh while its age is at most maxAgeMs. With the default of 30000, an entry
        // loaded at 100000 ms is returned at 130000 ms and ignored at 130001 ms. elapsedRealtime
        // keeps ages unaffected by wall-clock changes.
        return entry?.takeIf { SystemClock.elapsedRealtime() - it.loadedAt <= maxAgeMs }?.value
    }

    suspend fun chatPhrases(
        conversationId: Long,
        storeId: Long? = null,
        scene: String = "",
        query: String = ""
    ): NativePhraseLibrary {
        require(conversationId > 0L)
        // Scene and query are URL-encoded for the query string, but the cache key uses their raw
        // values.
        val encodedScene = URLEncoder.encode(scene, "UTF-8")
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val response = call(
            "/api/business/chat-phrases?conversationId=$conversationId&scene=$encodedScene&query=$encodedQuery"
        )
        // The cache is written only after parsing succeeds. A failed call or a bad reply leaves
        // any older entry in place.
        return NativeChatPhraseData.library(phraseObject(response), focusStoreId = storeId).also {
            phraseCache[phraseCacheKey(conversationId, storeId, scene, query)] =
                PhraseCacheEntry(SystemClock.elapsedRealtime(), it)
        }
    }

    suspend fun personalChatPhrases(): NativePhraseLibrary {
        return NativeChatPhraseData.library(phraseObject(call("/api/business/my-chat-phrases")), "personal")
    }

    suspend fun storeChatPhrases(storeId: Long): NativePhraseLibrary {
        require(storeId > 0L)
        return NativeChatPhraseData.library(
            phraseObject(call("/api/business/stores/$storeId/chat-phrases")),
            "store",
            storeId
        )
    }

    suspend fun writeChatPhrase(
        storeId: Long?,
        recordId: Long?,
        method: String,
        body: JSONObject
    ): NativeChatPhrase {
        val allowed = setOf("POST", "PATCH", "DELETE")
        // POST must come without a recordId, and PATCH or DELETE must come with one. For example,
        // PATCH with a null recordId throws here.
        require(method in allowed && (recordId == null) == (method == "POST"))
        // A null storeId targets the personal phrase list. A store id must be positive.
        val root = if (storeId == null) "/api/business/my-chat-phrases" else {
            require(storeId > 0L)
            "/api/business/stores/$storeId/chat-phrases"
        }
        val path = if (recordId == null) root else "$root/$recordId"
        val value = phraseObject(call(path, method, body))
        NativePrivatePanelData.flag(value, "replayed")
        // The reply must contain an "item" object, or getJSONObject throws JSONException. The
        // item's scope follows storeId.
        return NativeChatPhraseData.item(
            value.getJSONObject("item"),
            if (storeId == null) "personal" else "store",
            storeId
        )
    }

}
