/*
 * Runs pure checks that a text message sent from this device was accepted by the server. confirmed
 * compares the stored original MessageEntity with its current row. receipt checks the raw send
 * response against the original message.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.net.ChatApiException
import org.json.JSONObject

/** 原生文本交付状态与发送回执的纯校验。 */
internal object NativeTextDeliveryData {
    const val PROGRESS_DELAY_MS = 1_000L

    /**
     * True only when the current row has a positive serverId and status 1, keeps the same
     * conversation, sender and clientMsgId, and is still text.
     */
    fun confirmed(origin: MessageEntity, current: MessageEntity): Boolean {
        val id = current.serverId
        return id != null &&
            id > 0L &&
            current.status == 1 &&
            origin.conversationId == current.conversationId &&
            origin.senderId == current.senderId &&
            origin.clientMsgId == current.clientMsgId &&
            current.messageType == "text"
    }

    /**
     * Missing fields read as 0 or an empty string and so fail. Any mismatch throws INVALID_RECEIPT
     * with code 502, and a valid json is returned unchanged.
     */
    @Throws(ChatApiException::class)
    fun receipt(origin: MessageEntity, json: JSONObject): JSONObject {
        val id = json.optLong("id")
        if (
            id <= 0L ||
            json.optLong("conversation_id") != origin.conversationId ||
            json.optLong("sender_id") != origin.senderId ||
            json.optString("client_msg_id") != origin.clientMsgId ||
            json.optString("message_type") != "text" ||
            ModelParse.parseTime(json.optString("created_at")) <= 0L
        ) throw ChatApiException("INVALID_RECEIPT", 502, "发送结果未确认，请核对后重试")
        return json
    }
}
