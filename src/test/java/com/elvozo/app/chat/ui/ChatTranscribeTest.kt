package com.elvozo.app.chat.ui

import android.widget.TextView
import com.elvozo.server.ChatMessage
import com.elvozo.server.chat
import com.elvozo.server.post
import org.json.JSONObject
import org.junit.Test

/** A voice message is turned into text from its long-press menu; the transcript shows under the bubble. */
class ChatTranscribeTest : ChatScreenSupport() {
    @Test
    fun voiceMessageIsTranscribed() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        // The server has no speech engine: the recording's bytes, read as UTF-8, are its transcript.
        synchronized(server.state) {
            val attachment = server.state.newId("attachment")
            server.state.chat.attachments[attachment] = Triple("audio/mp4", "周六下午三点见".toByteArray(), null)
            val m = ChatMessage(server.state.newId("message"), cid, bob.id, "audio", "", "bob-voice", null, server.state.now())
            m.attachmentId = attachment
            m.metadata.put("mime", "audio/mp4").put("duration_seconds", 2)
            server.post(server.state.chat.conversations.getValue(cid), m)
        }
        signIn(alice)
        val chat = open(cid)
        waitUntil("voice") { chat.shown().any { it.messageType == "audio" } }

        chat.menu(chat.shown().first { it.messageType == "audio" }, "转文字")
        waitUntil("transcript shown") { chat.findView<TextView> { it.text == "周六下午三点见" && it.isShown } != null }
    }
}
