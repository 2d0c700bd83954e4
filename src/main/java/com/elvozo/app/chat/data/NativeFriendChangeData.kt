/*
 * Turns a friend-change JSON payload into a Signal and supplies user-facing texts for it. Only
 * "request" and "accept" produce alerts; "reject" and "automatic" parse but get empty texts.
 */
package com.elvozo.app.chat.data

import org.json.JSONObject

object NativeFriendChangeData {
    data class Signal(
        val change: String,
        val friendshipId: Long,
        val peerId: Long,
        val peerName: String
    )

    private val supported = setOf("request", "accept", "reject", "automatic")

    fun parse(json: JSONObject?): Signal? {
        if (json == null) return null
        val change = json.optString("change")
        /**
         * A missing or unknown change yields null. The ids are not range-checked, and a missing id
         * becomes 0.
         */
        if (change !in supported) return null
        return Signal(
            change = change,
            friendshipId = json.optLong("friendshipId"),
            peerId = json.optLong("peerId"),
            peerName = json.optString("peerName").ifBlank { "彩友" }
        )
    }

    fun shouldAlert(change: String): Boolean = change == "request" || change == "accept"

    /**
     * Unlike notificationText, the request text adds a second line directing the user where to
     * handle it.
     */
    fun alertText(change: String, peerName: String): String = when (change) {
        "request" -> "$peerName 请求添加你为好友\n请到「新的朋友」处理"
        "accept" -> "$peerName 已通过你的好友申请"
        else -> ""
    }

    fun notificationText(change: String, peerName: String): String = when (change) {
        "request" -> "$peerName 请求添加你为好友"
        "accept" -> "$peerName 已通过你的好友申请"
        else -> ""
    }
}
