/*
 * Builds requests for an account and member API: each function picks a path under /api/business,
 * an HTTP method and, where needed, a JSON body, and passes them to call. Functions that return
 * data hand call's result to obj, while the others return Unit. Only the profile update and the
 * avatar upload forward an expected identity snapshot.
 */
package com.elvozo.app.chat.net

import org.json.JSONArray
import org.json.JSONObject

object ChatApi {
    suspend fun broadcastToFriends(category: String, userIds: List<Long>, content: String): JSONObject {
        // userIds becomes a JSON array in list order, and an empty list still sends an empty
        // array.
        return obj(call("/api/business/friends/broadcast", "POST", JSONObject().put("category", category).put("userIds", JSONArray(userIds)).put("content", content)))
    }
    suspend fun getAccountProfile(): JSONObject = obj(call("/api/business/account/profile"))
    suspend fun getMemberProfile(userId: Long): JSONObject = obj(call("/api/business/users/$userId/profile"))
    /**
     * One path serves both states: following chooses POST and not following chooses DELETE.
     */
    suspend fun followMember(userId: Long, following: Boolean) { call("/api/business/users/$userId/follow", if (following) "POST" else "DELETE") }

    suspend fun blockMember(userId: Long, blocked: Boolean) {
        // Blocking posts the id in the body to the collection path, while unblocking puts the id
        // in the path.
        if (blocked) call("/api/business/blocks", "POST", JSONObject().put("userId", userId)) else call("/api/business/blocks/$userId", "DELETE")
    }

    suspend fun removeFriend(userId: Long) { call("/api/business/friends/$userId", "DELETE") }

    /**
     * expectedIdentity defaults to null, so callers that omit it pass null on to call.
     */
    suspend fun updateAccountProfile(body: JSONObject, expectedIdentity: AuthStore.Snapshot? = null): JSONObject =
        obj(call("/api/business/account/profile", "PATCH", body, expectedIdentity))

    suspend fun updateElvozoId(elvozoId: String, password: String): JSONObject =
        obj(call("/api/business/account/elvozo-id", "PATCH", JSONObject().put("elvozoId", elvozoId).put("password", password)))

    suspend fun changePhone(phone: String, code: String, password: String): JSONObject =
        obj(call("/api/business/account/phone/change", "POST", JSONObject().put("phone", phone).put("code", code).put("password", password)))

    suspend fun requestSmsCode(phone: String, purpose: String): JSONObject =
        obj(call("/api/business/auth/sms/request", "POST", JSONObject().put("phone", phone).put("purpose", purpose)))

    suspend fun uploadAvatarDataUrl(imageData: String, expectedIdentity: AuthStore.Snapshot? = null): JSONObject =
        obj(call("/api/business/account/avatar", "POST", JSONObject().put("imageData", imageData), expectedIdentity))

    suspend fun getAccountPreferences(): JSONObject = obj(call("/api/business/account/preferences"))

    suspend fun updateAccountPreferences(notifications: JSONObject): JSONObject =
        obj(call("/api/business/account/preferences", "PATCH", JSONObject().put("notifications", notifications)))

}
