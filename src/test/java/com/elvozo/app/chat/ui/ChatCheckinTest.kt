/*
 * Runs a check-in's whole life from Alice's side. The "签到" item in the "+" panel creates it, the
 * card opens a detail dialog, the positive button signs in and the neutral button closes it. Each
 * step is checked both on the server and on the card's text.
 */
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

/** A check-in started from the "+" panel arrives as a card; tapping the card signs in, and its creator closes it. */
class ChatCheckinTest : ChatScreenSupport() {
    private fun ChatActivity.tapCard(label: String) {
        waitUntil("card: $label") { findView<TextView> { it.text == label && it.isShown } != null }
        (view<TextView> { it.text == label && it.isShown }.parent as View).performClick()
        waitUntil("check-in detail") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
    }

    @Test
    fun checkinStartedSignedAndClosed() {
        val group = groupOfThree()
        val chat = openAsAlice(group.id)
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("check-in item") { chat.findView<TextView> { it.text == "签到" && it.isShown } != null }
        (chat.view<TextView> { it.text == "签到" && it.isShown }.parent as View).performClick()

        chat.tapCard("去签到")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val checkin = synchronized(server.state) { server.state.chat.checkins.values.single() }
        // The list must be exactly Alice's id, so no other member was recorded.
        waitUntil("signed on the server") { synchronized(server.state) { checkin.records.keys.toList() } == listOf(alice.id) }
        assertEquals("群签到", checkin.title)
        waitUntil("card counts it") { chat.findView<TextView> { it.text == "1人已签到" && it.isShown } != null }

        chat.tapCard("去签到")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil("closed") { chat.findView<TextView> { it.text == "查看结果" && it.isShown } != null }
        assertEquals("closed", synchronized(server.state) { checkin.status })
    }
}
