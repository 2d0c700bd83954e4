/*
 * Checks a group announcement that needs confirmation. The server state is set up directly, then
 * conversations are refreshed so the chat opens with it. Tapping the bar confirms it on the
 * server, and a newly opened chat shows it confirmed. The "+" panel item then opens it in a
 * dialog.
 */
package com.elvozo.app.chat.ui

import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.createGroup
import com.elvozo.server.group
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A group announcement that asks for confirmation is confirmed from the bar above the list, and opens from "+". */
class ChatAnnouncementTest : ChatScreenSupport() {
    @Test
    fun announcementBarConfirms() {
        val conv = server.state.createGroup("彩友群", listOf(alice.id, bob.id))
        // Server threads also use this state, so the announcement is changed under the same lock.
        val info = synchronized(server.state) {
            conv.announcement = "本周六停业一天"
            server.state.group(conv.id).apply { announcementVersion = 1; announcementConfirmRequired = true }
        }
        signIn(alice)
        // The refresh is run to completion first so the conversation and its announcement are in
        // Room before the chat opens.
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(conv.id)
        waitUntil("announcement bar") { chat.findView<TextView> { it.isShown && it.text.contains("本周六停业一天") } != null }

        chat.view<TextView> { it.text.contains("本周六停业一天") }.performClick()
        waitUntil("confirmed on the server") { synchronized(server.state) { alice.id in info.announcementConfirmed } }
        waitUntil("bar shows it") { chat.view<TextView> { it.text.contains("本周六停业一天") }.text.contains("已确认") }

        // Reopened, the chat knows it is confirmed.
        val again = open(conv.id)
        waitUntil("still confirmed") { again.findView<TextView> { it.text.contains("本周六停业一天") }?.text?.contains("已确认") == true }
        // "+" → 群公告 opens it.
        assertEquals("本周六停业一天", shadowOf(dialogAfter { chat.plusItem("群公告") }).message.toString())
    }
}
