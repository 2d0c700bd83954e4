/*
 * Walks a group 接龙 through its whole life on the chat screen. Alice starts it from the "+" panel,
 * fills in the title and format, and the card must reach both the server and the list. Bob joins
 * over the API, Alice joins from the card and then removes her own line from the detail list, and
 * finally she closes it through the neutral button and a confirmation. Each step waits on the
 * server's solitaire metadata, on the card's attachmentMeta, or on both.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.elvozo.server.chat
import com.elvozo.server.createGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A group member starts a 接龙 from the "+" panel; members join it from its card, take their line out, and its creator closes it. */
class ChatSolitaireTest : ChatScreenSupport() {
    @Test
    fun solitaireStartedFromThePlusPanel() {
        val group = server.state.createGroup("彩友群", listOf(alice.id, bob.id))
        signIn(alice)
        kotlinx.coroutines.runBlocking { com.elvozo.app.chat.ChatGraph.repo.refreshConversations() }
        val chat = open(group.id)
        waitUntil("conversation") { chat.conversation != null }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        // The panel item is found by its label, but the click goes to its parent cell.
        waitUntil("solitaire item") { chat.findView<TextView> { it.text == "接龙" && it.isShown } != null }
        (chat.view<TextView> { it.text == "接龙" && it.isShown }.parent as View).performClick()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // In the dialog's view order, the first field is the title and the second is the format.
        val inputs = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        inputs[0].setText("周六聚餐")
        inputs[1].setText("姓名 + 人数")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("card on the server") { serverMessages(group.id).any { it.type == "solitaire" } }
        assertEquals("周六聚餐", serverMessages(group.id).single().content)
        waitUntil("card shown") { chat.shown().any { it.messageType == "solitaire" } }

        val card = { chat.shown().first { it.messageType == "solitaire" } }
        // The lines are read under the lock on every call, so each wait sees the server's latest
        // lines.
        val lines = { synchronized(server.state) { serverMessages(group.id).single().metadata.getJSONObject("solitaire").toString() } }
        bobApi("POST", "/api/business/conversations/${group.id}/solitaires/${card().serverId}/join", JSONObject().put("content", "Bob 2人"))
        waitUntil("Bob's line on the card") { card().attachmentMeta.orEmpty().contains("Bob 2人") }

        // Tapping the card opens one dialog, and that dialog's positive button opens a second one
        // holding the input for Alice's line. dialogAfter waits for each new dialog in turn.
        val join = dialogAfter { chat.onSolitaireClick(card()) }.let { dialogAfter { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() } }
        views(join.window!!.decorView).filterIsInstance<EditText>().single().setText("Alice 1人")
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("Alice joined") { lines().contains("Alice 1人") && card().attachmentMeta.orEmpty().contains("Alice 1人") }

        val detail = dialogAfter { chat.onSolitaireClick(card()) }
        assertEquals(listOf("1. Bob Bob 2人", "2. Alice Alice 1人"), shadowOf(detail).items.map { it.toString() })
        // Item 1 is Alice's line. Picking it opens a confirmation whose positive button takes the
        // line out.
        dialogAfter { shadowOf(detail).clickOnItem(1) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("Alice's line removed") { !lines().contains("Alice 1人") && lines().contains("Bob 2人") }

        val close = dialogAfter { chat.onSolitaireClick(card()) }
        dialogAfter { close.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("closed") { JSONObject(card().attachmentMeta!!).getJSONObject("solitaire").getString("status") == "closed" }
    }
}
