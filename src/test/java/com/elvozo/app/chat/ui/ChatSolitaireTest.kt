package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** A group member starts a 接龙 from the "+" panel; the card arrives in the group. */
class ChatSolitaireTest : ChatScreenSupport() {
    @Test
    fun solitaireStartedFromThePlusPanel() {
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id))
        signIn(alice)
        kotlinx.coroutines.runBlocking { com.elvozo.app.chat.ChatGraph.repo.refreshConversations() }
        val chat = open(group.id)
        waitUntil("conversation") { chat.conversation != null }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("solitaire item") { chat.findView<TextView> { it.text == "接龙" && it.isShown } != null }
        (chat.view<TextView> { it.text == "接龙" && it.isShown }.parent as View).performClick()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val inputs = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        inputs[0].setText("周六聚餐")
        inputs[1].setText("姓名 + 人数")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("card on the server") { serverMessages(group.id).any { it.type == "solitaire" } }
        assertEquals("周六聚餐", serverMessages(group.id).single().content)
        waitUntil("card shown") { chat.shown().any { it.messageType == "solitaire" } }
    }
}
