/*
 * Wraps chat backend endpoints as suspend functions and uploads attachments to object storage
 * using a server-issued ticket. Most methods build a path under /api/business, pass it with an
 * optional HTTP method and JSON body to call, and hand the result to obj. The upload checks the
 * login identity snapshot both before sending and after the response, so a switch of identity
 * during an upload raises IDENTITY_CHANGED. Uploads go through their own client with longer
 * timeouts.
 */
package com.elvozo.app.chat.net

import android.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object ChatApi {
    /**
     * Derived from the shared client with newBuilder, so it keeps that client's configuration and
     * changes only the timeouts: connect stays short at 15 seconds, while write and read allow 180
     * seconds for large bodies.
     */
    private val videoUploadClient: OkHttpClient =
        HttpClient.okHttp.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()

    /**
     * The ticket must contain a "url" string and a "fields" object; if either is missing,
     * getJSONObject or getString throws JSONException before any request is sent.
     */
    suspend fun uploadToOss(ticket: JSONObject, body: RequestBody, name: String, identity: AuthStore.Snapshot) {
        if (!AuthStore.isCurrentIdentity(identity)) {
            throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新选择附件")
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        ticket.getJSONObject("fields").let { fields ->
            for (key in fields.keys()) multipart.addFormDataPart(key, fields.getString(key))
        }
        // The file part is appended after every ticket field.
        multipart.addFormDataPart("file", name, body)
        val request = Request.Builder().url(ticket.getString("url"))
            .post(multipart.build()).build()
        // Runs the blocking execute on the IO dispatcher rather than on the caller's thread.
        val response = withContext(Dispatchers.IO) {
            CancellableCall.execute(videoUploadClient.newCall(request))
        }
        // use closes the response on both success and failure; its body is never read.
        response.use {
            if (!it.isSuccessful) {
                throw ChatApiException("OSS_UPLOAD_FAILED", it.code, "OSS上传失败（${it.code}）")
            }
        }
        // The identity may have changed while the upload was running.
        if (!AuthStore.isCurrentIdentity(identity)) {
            throw ChatApiException("IDENTITY_CHANGED", 403, "登录身份已改变，请重新发送附件")
        }
    }

    /**
     * For "data:image/jpeg;base64,AAAA" the comma is at index 22 and the prefix ends with
     * ";base64", so only the text after the comma is decoded; a missing comma (-1) or a leading
     * comma fails require.
     */
    private fun decodeDataUrl(value: String): ByteArray {
        val comma = value.indexOf(',')
        require(comma > 0 && value.substring(0, comma).endsWith(";base64")) { "视频封面数据无效" }
        return Base64.decode(value.substring(comma + 1), Base64.DEFAULT)
    }

    /**
     * For ids [3, 7] the query becomes ids=3,7; an empty list sends ids= with no value.
     */
    suspend fun messageCapabilities(conversationId: Long, ids: List<Long>): JSONObject =
        obj(call("/api/business/conversations/$conversationId/message-capabilities?ids=${ids.joinToString(",")}"))

    suspend fun recallMessage(messageId: Long, body: JSONObject): JSONObject =
        obj(call("/api/business/messages/$messageId/recall", "POST", body))

    suspend fun editMessage(messageId: Long, body: JSONObject): JSONObject =
        obj(call("/api/business/messages/$messageId", "PATCH", body))

    suspend fun syncMessages(after: Long, limit: Int = 200): JSONObject =
        obj(call("/api/business/messages/sync?after=$after&limit=$limit"))

    /**
     * The result of call is discarded.
     */
    suspend fun markRead(conversationId: Long, lastReadMessageId: Long) {
        call(
            "/api/business/conversations/$conversationId/read",
            "POST",
            JSONObject().put("last_read_message_id", lastReadMessageId),
        )
    }

    // 某条消息的已读成员。
    suspend fun getReaders(conversationId: Long, messageId: Long): JSONObject =
        obj(call("/api/business/conversations/$conversationId/messages/$messageId/readers"))

    /**
     * The target ids are sent as a JSON array.
     */
    suspend fun forward(messageId: Long, targetConversationIds: List<Long>): JSONObject =
        obj(call(
            "/api/business/messages/$messageId/forward",
            "POST",
            JSONObject().put("target_conversation_ids", JSONArray(targetConversationIds)),
        ))

    // 合并转发。
    suspend fun mergeForward(messageIds: List<Long>, targetConversationIds: List<Long>): JSONObject =
        obj(call(
            "/api/business/messages/merge-forward",
            "POST",
            JSONObject()
                .put("message_ids", JSONArray(messageIds))
                .put("target_conversation_ids", JSONArray(targetConversationIds)),
        ))

}
