package com.elvozo.app.chat.ui

import com.elvozo.server.createGroup
import org.json.JSONObject
import org.junit.Test

/** A group muted for all while a member has its chat open closes that member's input without reopening. */
class ChatMuteAllOpenChatTest : ChatScreenSupport() {
    @Test
    fun muteAllClosesOpenChat() {
        val carol = server.state.createUser("13800000003", "secret123", "Carol")
        val group = server.state.createGroup("彩友群", listOf(bob.id, alice.id, carol.id))
        val chat = openAsAlice(group.id)
        waitUntil("input open, socket up") { chat.inputBar.edit.isEnabled && alice.id in server.connectedUsers() }

        bobApi("POST", "/api/business/conversations/${group.id}/mute-all", JSONObject().put("muted", true))
        waitUntil("input closed") { !chat.inputBar.edit.isEnabled }
    }
}
