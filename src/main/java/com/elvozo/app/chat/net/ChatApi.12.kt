/*
 * Sends conversation requests for member changes, announcements, batch recall and solitaires. Each
 * method builds a path under /api/business/conversations/{id} and, where needed, a JSON body, then
 * passes both to call. Methods that return a value turn call's result into a JSONObject with obj.
 * Some methods catch every Throwable and throw whatever rethrow returns, while the others let
 * call's exceptions pass through unchanged. Nothing is stored between requests, so the methods can
 * be called in any order.
 */
package com.elvozo.app.chat.net

import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the ChatApi class: the requests that manage conversation members,
// announcements and solitaires. The other parts of the class hold its remaining members.
// Members used here but declared elsewhere in the class:
// suspend fun call(path: String, method: String? = null, body: JSONObject? = null, snapshot: AuthStore.Snapshot? = null): Any?
// fun obj(data: Any?): JSONObject
// fun rethrow(thrown: Throwable): RuntimeException
class ChatApi {

    // ---- members: role / mute / remove / request ----

    /** PATCH `/api/business/conversations/{id}/members/{user_id}`：设置成员角色 / 禁言到期。
     *  [mutedUntilProvided] 区分“不改禁言”与“显式清除禁言”。 */
    suspend fun updateConversationMember(
        conversationId: Long,
        userId: Long,
        memberRole: String? = null,
        mutedUntil: String? = null,
        mutedUntilProvided: Boolean = false,
    ): JSONObject {
        // The try also covers building the body and running obj, so a failure in any of these
        // steps goes through rethrow.
        return try {
            val body = JSONObject()
            // A null role leaves the key out of the body entirely.
            if (memberRole != null) body.put("memberRole", memberRole)
            // With mutedUntilProvided=true and mutedUntil=null, the body holds an explicit JSON
            // null ({"mutedUntil":null}). With mutedUntilProvided=false the key is absent whatever
            // mutedUntil holds. If both fields are left out, an empty {} body is still sent.
            if (mutedUntilProvided) body.put("mutedUntil", mutedUntil ?: JSONObject.NULL)
            obj(
                call(
                    "/api/business/conversations/$conversationId/members/$userId",
                    method = "PATCH",
                    body = body,
                ),
            )
        } catch (thrown: Throwable) {
            // rethrow returns a RuntimeException, which is thrown here, so the catch branch never
            // yields a value.
            throw rethrow(thrown)
        }
    }

    /** DELETE `/api/business/conversations/{id}/members/{user_id}`：移除成员。 */
    suspend fun removeConversationMember(conversationId: Long, userId: Long) {
        // Nothing is caught here, and call's result is discarded.
        call("/api/business/conversations/$conversationId/members/$userId", method = "DELETE")
    }

    /** POST `/api/business/conversations/{id}/member-requests`：申请添加成员。 */
    suspend fun requestConversationMembers(conversationId: Long, userIds: List<Long>): JSONObject {
        return try {
            // JSONArray(userIds) turns a list such as [3, 7] into {"memberIds":[3,7]}, and an
            // empty list sends [].
            obj(
                call(
                    "/api/business/conversations/$conversationId/member-requests",
                    method = "POST",
                    body = JSONObject().put("memberIds", JSONArray(userIds)),
                ),
            )
        } catch (thrown: Throwable) {
            throw rethrow(thrown)
        }
    }

    // ---- 群公告 ----

    /** POST `/api/business/conversations/{id}/announcement/confirm`：确认当前公告。 */
    suspend fun confirmAnnouncement(conversationId: Long): JSONObject {
        // No body is sent, and errors are not routed through rethrow.
        return obj(
            call(
                "/api/business/conversations/$conversationId/announcement/confirm",
                method = "POST",
            ),
        )
    }

    /** PATCH `/api/business/conversations/{id}`：更新群公告（请求体放在 `announcement_payload` 中）。 */
    suspend fun updateAnnouncement(
        conversationId: Long,
        text: String?,
        imageUrl: String?,
        linkUrl: String?,
        confirmRequired: Boolean,
    ): JSONObject {
        return try {
            // In org.json, put with a null value does not store the key. So, unlike mutedUntil
            // above, a null text, imageUrl or linkUrl is omitted rather than sent as JSON null.
            val body = JSONObject()
                .put("text", text)
                .put("imageUrl", imageUrl)
                .put("linkUrl", linkUrl)
                .put("confirmRequired", confirmRequired)
            // The fields are nested one level down, for example
            // {"announcement_payload":{"text":"hi","confirmRequired":true}}.
            obj(
                call(
                    "/api/business/conversations/$conversationId",
                    method = "PATCH",
                    body = JSONObject().put("announcement_payload", body),
                ),
            )
        } catch (thrown: Throwable) {
            throw rethrow(thrown)
        }
    }

    /** GET `/api/business/conversations/{id}/announcement/confirmations`：查询公告确认情况。
     *  [version] 为空或不大于 0 时不带 `version` 参数。 */
    suspend fun getAnnouncementConfirmations(conversationId: Long, version: Int? = null): JSONObject {
        val path = buildString {
            append("/api/business/conversations/$conversationId/announcement/confirmations")
            // version=3 gives ".../confirmations?version=3", while null, 0 or a negative value
            // gives the bare path.
            if (version != null && version > 0) append("?version=$version")
        }
        // The method argument is left at its default null.
        return obj(call(path))
    }

    // ---- 批量撤回 ----

    /** POST `/api/business/conversations/{id}/messages/batch-recall`：批量撤回消息，请求体为 [commands]。 */
    suspend fun batchRecall(conversationId: Long, commands: JSONObject): JSONObject {
        // commands is sent exactly as the caller built it, so the caller decides the body's shape.
        return obj(
            call(
                "/api/business/conversations/$conversationId/messages/batch-recall",
                method = "POST",
                body = commands,
            ),
        )
    }

    // ---- solitaires ----

    /** POST `/api/business/conversations/{id}/solitaires`：创建接龙。 */
    suspend fun createSolitaire(
        conversationId: Long,
        title: String,
        contentFormat: String,
    ): JSONObject {
        // The body uses the snake_case key content_format, unlike the camelCase keys used
        // elsewhere here.
        return obj(
            call(
                "/api/business/conversations/$conversationId/solitaires",
                method = "POST",
                body = JSONObject().put("title", title).put("content_format", contentFormat),
            ),
        )
    }

    /** GET `/api/business/conversations/{id}/solitaires/{solitaire_id}`：获取接龙。 */
    suspend fun getSolitaire(conversationId: Long, solitaireId: Long): JSONObject {
        // This is a read with no body and no rethrow wrapping.
        return obj(call("/api/business/conversations/$conversationId/solitaires/$solitaireId"))
    }

    /** POST `/api/business/conversations/{id}/solitaires/{solitaire_id}/join`：参与接龙。 */
    suspend fun joinSolitaire(
        conversationId: Long,
        solitaireId: Long,
        content: String,
    ): JSONObject {
        return obj(
            call(
                "/api/business/conversations/$conversationId/solitaires/$solitaireId/join",
                method = "POST",
                body = JSONObject().put("content", content),
            ),
        )
    }

    /** POST `/api/business/conversations/{id}/solitaires/{solitaire_id}/items/{item_id}/remove`：移除接龙条目。 */
    suspend fun removeSolitaireItem(
        conversationId: Long,
        solitaireId: Long,
        itemId: Long,
    ) {
        // The POST carries no body, and its response is discarded.
        call("/api/business/conversations/$conversationId/solitaires/$solitaireId/items/$itemId/remove", method = "POST")
    }

}
