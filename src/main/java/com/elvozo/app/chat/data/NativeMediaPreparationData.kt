/*
 * Builds placeholder image or video rows shown while media is prepared, and later recognises them.
 * A row counts as preparing only while it keeps a negative local id, no server id, status 0 and
 * the marker flag in attachmentMeta.
 */
package com.elvozo.app.chat.data

import java.util.UUID
import org.json.JSONObject

internal object NativeMediaPreparationData {
    private const val KEY = "_local_media_preparing"

    fun row(
        localId: Long,
        conversationId: Long,
        senderId: Long,
        senderName: String?,
        kind: String,
        cameraPath: String? = null,
        now: Long = System.currentTimeMillis()
    ): MessageEntity {
        // Negative local ids keep placeholders apart from server rows; only image and video kinds
        // are accepted.
        require(localId < 0 && conversationId > 0 && senderId > 0 && kind in setOf("image", "video"))
        return MessageEntity(
            localId = localId,
            clientMsgId = UUID.randomUUID().toString(),
            conversationId = conversationId,
            senderId = senderId,
            senderName = senderName,
            messageType = kind,
            localMediaPath = cameraPath,
            attachmentMeta = JSONObject().put(KEY, true).toString(),
            createdAt = now,
            status = 0
        )
    }

    /**
     * Missing or malformed attachmentMeta is caught and yields false instead of throwing.
     */
    fun active(message: MessageEntity): Boolean =
        message.localId < 0 && message.serverId == null && message.status == 0 &&
            message.messageType in setOf("image", "video") &&
            runCatching { JSONObject(message.attachmentMeta ?: "").optBoolean(KEY, false) }
                .getOrDefault(false)
}
