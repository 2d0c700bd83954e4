package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** A check-in started from the "+" panel arrives as a card; tapping the card signs in. */
class ChatCheckinTest : ChatScreenSupport() {
    @Test
    fun checkinStartedAndSigned() {
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id))
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(group.id)
        waitUntil("conversation") { chat.conversation != null }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("check-in item") { chat.findView<TextView> { it.text == "签到" && it.isShown } != null }
        (chat.view<TextView> { it.text == "签到" && it.isShown }.parent as View).performClick()
        waitUntil("card shown") { chat.shown().any { it.messageType == "checkin" } }

        chat.onCheckinClick(chat.shown().first { it.messageType == "checkin" })
        waitUntil("check-in detail") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("signed on the server") { synchronized(server.state) { server.state.chat.checkins.values.single().records.keys.toList() } == listOf(alice.id) }
        assertEquals("群签到", synchronized(server.state) { server.state.chat.checkins.values.single().title })
    }
}
