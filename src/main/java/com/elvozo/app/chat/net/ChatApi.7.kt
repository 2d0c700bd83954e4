/*
 * Wraps the chat backend's HTTP endpoints for opening a direct conversation, paging messages,
 * sending a message and uploading an attachment, and returns each parsed JSON response through
 * obj. Only text sends go through textSendClient, and every other request uses client. An
 * attachment upload runs in a fixed order: check the login identity, request an upload ticket,
 * send the cover and media parts concurrently to URLs from that ticket, check the identity again,
 * then post the completion with the message metadata. One identity snapshot is passed to every
 * request of a single upload.
 */
package com.elvozo.app.chat.net

import android.os.SystemClock
import com.elvozo.app.chat.ChatLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ChatApi(
    private val client: OkHttpClient,
    private val textSendClient: OkHttpClient
) {

    // ---- Direct conversation ----

    suspend fun getDirectConversation(userId: Long): JSONObject {
        // The request is always a POST whose body carries only userId.
        val resp = call("/api/business/direct-conversations", method = "POST", body = JSONObject().put("userId", userId))
        return obj(resp)
    }

    // ---- Messages ----

    suspend fun getMessages(conversationId: Long, beforeId: Long?, limit: Int = 30): JSONObject {
        val path = buildString {
            append("/api/business/conversations/$conversationId/messages?limit=$limit")
            // A null, zero or negative beforeId leaves out the cursor, so the newest page is
            // fetched. For example, beforeId=120 and limit=30 give
            // ?limit=30&beforeId=120&before=120.
            if (beforeId != null && beforeId > 0) {
                append("&beforeId=$beforeId&before=$beforeId")
            }
        }
        return obj(call(path))
    }

    suspend fun sendMessage(
        conversationId: Long,
        content: String,
        type: String,
        replyTo: Long?,
        clientMsgId: String,
        expectedIdentity: AuthStore.Snapshot? = null
    ): JSONObject {
        val body = JSONObject()
            .put("content", content)
            .put("message_type", type)
            .put("client_msg_id", clientMsgId)
        if (replyTo != null) body.put("reply_to_message_id", replyTo)
        // elapsedRealtime is monotonic, so a wall-clock change cannot skew the logged duration.
        // The log line runs in also, so it is written only after obj returns without throwing.
        val startedAt = SystemClock.elapsedRealtime()
        // Only the exact type "text" uses textSendClient, and any other type uses client.
        val requestClient = if (type == "text") textSendClient else client
        return obj(
            callUsing(
                requestClient,
                "/api/business/conversations/$conversationId/messages",
                method = "POST",
                body = body,
                expectedIdentity = expectedIdentity
            )
        ).also {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            ChatLog.d("send:http type=$type elapsedMs=$elapsed")
        }
    }

    // ---- Uploads (3-step: ticket -> upload -> complete) ----

    suspend fun uploadAttachment(
        conversationId: Long,
        file: File,
        name: String,
        mime: String,
        durationSeconds: Int?,
        clientMsgId: String? = null,
        coverDataUrl: String? = null,
        width: Int? = null,
        height: Int? = null,
        expectedIdentity: AuthStore.Snapshot? = null,
        caption: String? = null,
        replyToMessageId: Long? = null
    ): JSONObject {
        // With no snapshot passed in, the identity current on entry is captured and used for every
        // later check and request.
        val identity = expectedIdentity ?: AuthStore.snapshot()
        fun requireSameIdentity(message: String) {
            if (!AuthStore.isCurrentIdentity(identity)) {
                throw ChatApiException("IDENTITY_CHANGED", 403, message)
            }
        }
        requireSameIdentity("登录身份已改变，请重新选择附件")
        // A missing, directory or empty file throws IllegalArgumentException before any request is
        // sent.
        require(file.isFile && file.length() > 0)
        // A null or blank data URL leaves coverBytes null, so coverSize is sent as 0 and no cover
        // part is uploaded.
        val coverBytes = coverDataUrl?.takeIf(String::isNotBlank)?.let(::decodeDataUrl)
        try {
            val ticket = obj(callUsing(
                client,
                "/api/business/conversations/$conversationId/upload-tickets",
                method = "POST",
                body = JSONObject()
                    .put("name", name)
                    .put("mime", mime)
                    .put("size", file.length())
                    .put("coverSize", coverBytes?.size ?: 0),
                expectedIdentity = identity
            ))
            // coroutineScope suspends until both parts finish. If one part fails, the other is
            // cancelled and the exception propagates, so the complete call is never made.
            coroutineScope {
                uploadAttachmentParts(coverBytes, this@ChatApi, ticket, file, mime, name, identity)
            }
            // The identity is checked again because the uploads may be long, and a login change
            // during them stops the flow before the message is created.
            requireSameIdentity("登录身份已改变，请重新发送附件")
            // Only non-null fields are added, and a blank caption is also left out.
            val completeBody = JSONObject()
            if (clientMsgId != null) completeBody.put("client_msg_id", clientMsgId)
            if (durationSeconds != null) completeBody.put("duration_seconds", durationSeconds)
            if (width != null) completeBody.put("width", width)
            if (height != null) completeBody.put("height", height)
            caption?.takeIf(String::isNotBlank)?.let { completeBody.put("caption", it) }
            if (replyToMessageId != null) completeBody.put("reply_to_message_id", replyToMessageId)
            val resp = callUsing(
                client,
                "/api/business/conversations/$conversationId/uploads/${ticket.getString("uploadId")}/complete",
                method = "POST",
                body = completeBody,
                expectedIdentity = identity
            )
            return obj(resp)
        } finally {
            // Zero the decoded cover bytes whether or not the upload succeeded.
            coverBytes?.fill(0)
        }
    }

    /**
     * Starts the optional cover upload and the media upload as sibling async tasks in the caller's
     * scope, so both run at once. The cover goes to coverCreateUrl as image/webp with
     * complete=false, and the file goes to createUrl with its own mime, its filename and
     * complete=true.
     */
    private suspend fun CoroutineScope.uploadAttachmentParts(
        coverBytes: ByteArray?,
        api: ChatApi,
        ticket: JSONObject,
        file: File,
        mime: String,
        name: String,
        identity: AuthStore.Snapshot
    ) {
        val posterUpload = coverBytes?.let { bytes ->
            async {
                api.uploadPart(
                    ticket.getString("coverCreateUrl"),
                    expectedIdentity = identity,
                    body = bytes.toRequestBody("image/webp".toMediaTypeOrNull()),
                    complete = false
                )
            }
        }
        val mediaUpload = async {
            api.uploadPart(
                ticket.getString("createUrl"),
                expectedIdentity = identity,
                body = file.asRequestBody(mime.toMediaTypeOrNull()),
                filename = name,
                complete = true
            )
        }
        // Both tasks are already running at this point, so awaiting the cover first only decides
        // which failure is rethrown first.
        posterUpload?.await()
        mediaUpload.await()
    }

}
