/*
 * Builds request paths and JSON bodies for group applications, store reception tickets and social
 * and friend endpoints. Each method sends its request through call and passes the reply to a
 * data-layer parser, or returns it as JSON. Arguments are checked with require before any request
 * is built, so bad input throws IllegalArgumentException without a network call. The methods share
 * no state and can be called in any order.
 */
package com.elvozo.app.chat.net

import com.elvozo.app.chat.data.StoreReceiveResult
import com.elvozo.app.chat.data.StoreReceptionData
import com.elvozo.app.chat.data.StoreReceptionSnapshot
import com.elvozo.app.chat.ui.GroupApplicationPage
import com.elvozo.app.chat.ui.NativeGroupApplication
import com.elvozo.app.chat.ui.NativeGroupApplicationData
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ChatApi {
    suspend fun groupApplications(review: Boolean, page: Int): GroupApplicationPage {
        // Page 0 is accepted and negative pages throw; review chooses the admin list, filtered to
        // pending applications.
        require(page >= 0)
        val path = if (review) {
            "/api/business/admin/group-applications?status=pending&page=$page"
        } else {
            "/api/business/group-applications?page=$page"
        }
        return NativeGroupApplicationData.page(applicationObject(call(path)))
    }

    suspend fun submitGroupApplication(body: JSONObject): NativeGroupApplication {
        return NativeGroupApplicationData.submitted(applicationObject(call("/api/business/group-applications", "POST", body)))
    }

    suspend fun reviewGroupApplication(
        id: Long,
        approve: Boolean,
        number: String,
        reason: String,
        groupCreationLimit: Int? = null,
    ): NativeGroupApplication {
        require(id > 0)
        val body = JSONObject()
            .put("reason", reason.trim())
        // Only an approval sends the group number and creation limit, so a reject body holds just
        // the trimmed reason. For example, approving with number " 123 " sends group_number "123",
        // while a blank number is left out.
        if (approve && number.isNotBlank()) body.put("group_number", number.trim())
        if (approve && groupCreationLimit != null) body.put("group_creation_limit", groupCreationLimit)
        val action = if (approve) "approve" else "reject"
        return NativeGroupApplicationData.application(
            applicationObject(call("/api/business/admin/group-applications/$id/$action", "POST", body)),
        )
    }

    suspend fun getStoreReception(conversationId: Long): StoreReceptionSnapshot {
        val data = call("/api/business/store-service/conversations/$conversationId/reception")
        // A reply that is not a JSON object throws IllegalArgumentException with this message
        // instead of reaching the parser.
        require(data is JSONObject) { "接待接口响应格式错误" }
        return StoreReceptionData.snapshot(data, conversationId)
    }

    suspend fun receiveStoreTicket(
        ticketId: Long,
        version: Long,
        operationId: String,
        templateKey: String?,
        text: String? = null,
    ): StoreReceiveResult {
        // Version 0 is accepted, ticketId must be positive, and operationId must be 16 to 64
        // characters inclusive.
        require(ticketId > 0 && version >= 0 && operationId.length in 16..64)
        val body = JSONObject()
            .put("version", version)
            .put("operationId", operationId)
        if (!templateKey.isNullOrBlank()) body.put("templateKey", templateKey)
        // Null text leaves the field out. Text that is given must be non-blank and at most 2000
        // characters, or the call throws.
        if (text != null) {
            require(text.isNotBlank() && text.length <= 2_000)
            body.put("text", text)
        }
        val data = call("/api/business/store-service/tickets/$ticketId/receive", "POST", body)
        require(data is JSONObject) { "接待接口响应格式错误" }
        return StoreReceptionData.receive(data, ticketId)
    }

    suspend fun getSocial(): JSONObject = obj(call("/api/business/social"))

    suspend fun searchSocial(query: String): JSONArray {
        // The query is URL-encoded as UTF-8, so "a b" becomes "a+b".
        val data = call("/api/business/social/search?q=${URLEncoder.encode(query, "UTF-8")}")
        // Either a bare array or an object holding a "users" array is accepted; any other reply
        // yields an empty array.
        return when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("users") ?: JSONArray()
            else -> JSONArray()
        }
    }

    suspend fun requestFriend(userId: Long): JSONObject = obj(call("/api/business/friends/requests", "POST", JSONObject().put("userId", userId)))

    suspend fun decideFriendRequest(friendshipId: Long, accept: Boolean) {
        call("/api/business/friends/requests/$friendshipId/${if (accept) "accept" else "reject"}", "POST")
    }

    /**
     * A null remark or category given to org.json's put drops that key from the PATCH body.
     */
    @Throws(JSONException::class)
    suspend fun updateFriendProfile(userId: Long, remark: String?, category: String?, muted: Boolean): JSONObject =
        obj(call("/api/business/friends/$userId/profile", "PATCH", JSONObject().put("remark", remark).put("category", category).put("muted", muted)))
}
