/*
 * Gives Alice a store with one open service ticket from Bob. She picks the first quick phrase from
 * the reception bar. The ticket must then be assigned to her, and its reception message must hold
 * the phrase text.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.createStoreConversation
import com.elvozo.server.openServiceTicket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The reception bar's quick phrase receives the ticket with the phrase as its first reply. */
class ChatQuickPhraseTest : ChatScreenSupport() {
    /**
     * Waits until the latest dialog is showing and returns it.
     */
    private fun phraseDialog(): AlertDialog {
        waitUntil("phrase list") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun receptionBarPhraseIsTheFirstReplyOfTheTicket() {
        val store = server.state.createStore(alice.id, "幸运彩票站")
        // The store conversation is created under the state lock.
        val conv = synchronized(server.state) { server.state.createStoreConversation(store, bob.id) }
        val ticket = server.state.openServiceTicket(conv, "帮我查一下上期号码")
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(conv.id)
        waitUntil("reception bar") { chat.receptionBar.phraseButton.isShown }

        chat.receptionBar.phraseButton.performClick()
        // Picking the first phrase both sends it and receives the ticket.
        shadowOf(phraseDialog()).clickOnItem(0)
        waitUntil("ticket received") { synchronized(server.state) { ticket.assignedTo } == alice.id }
        // receptionMessageId points at the ticket's first reply. That reply must be the phrase's
        // text.
        assertEquals("您好，请问需要什么帮助？", serverMessages(conv.id).single { it.id == ticket.receptionMessageId }.content)
    }
}
