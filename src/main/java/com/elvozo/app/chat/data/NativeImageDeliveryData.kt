/*
 * Accepts a server reply to an image send only when it echoes the local row's conversation, sender
 * and client id. It also needs a positive id, an attachment URL and a parseable creation time;
 * otherwise it throws a 502 INVALID_RECEIPT error.
 */
package com.elvozo.app.chat.data

import com.elvozo.app.chat.net.ChatApiException
import org.json.JSONObject

internal object NativeImageDeliveryData {
    fun receipt(origin: MessageEntity, json: JSONObject): JSONObject {
        val acceptable = json.optLong("id") > 0 &&
            json.optLong("conversation_id") == origin.conversationId &&
            json.optLong("sender_id") == origin.senderId &&
            json.optString("client_msg_id") == origin.clientMsgId &&
            json.optString("message_type") == "image" &&
            json.optString("attachment_url").let { it.isNotBlank() && it != "null" } &&
            ModelParse.parseTime(json.optString("created_at")) > 0
        if (!acceptable) {
            throw ChatApiException(
                "INVALID_RECEIPT",
                502,
                "图片发送结果未确认，请核对后重试"
            )
        }
        return json
    }
}
