/*
 * Opens 常用语 from the "+" panel and moves on through the dialog's neutral button to the phrase
 * page. It answers that page's request with a phrase result. The result echoes the request's
 * picker generation, and the phrase's text must then arrive on the server as Alice's message.
 */
package com.elvozo.app.chat.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.elvozo.app.chat.ChatGraph
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A phrase picked on the phrase page (NativeChatPhrasesActivity), opened from the chat's phrase list, is sent. */
class ChatPhrasePickerTest : ChatScreenSupport() {
    /**
     * Waits until the latest dialog is showing and returns it.
     */
    private fun phraseDialog(): AlertDialog {
        waitUntil("phrase list") { (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun phrasePickedOnThePhrasePageIsSent() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        signIn(alice)
        kotlinx.coroutines.runBlocking { ChatGraph.repo.refreshConversations() }
        val chat = open(cid)
        waitUntil("conversation") { chat.conversation != null }
        chat.view<View> { it.contentDescription == "更多" }.performClick()
        waitUntil("phrase item") { chat.findView<TextView> { it.text == "常用语" && it.isShown } != null }
        (chat.view<TextView> { it.text == "常用语" && it.isShown }.parent as View).performClick()
        // The neutral button leads from the list dialog to the phrase page.
        phraseDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()

        // peek leaves the request in place, so the next line can still consume it.
        waitUntil("phrase page") { shadowOf(chat).peekNextStartedActivityForResult() != null }
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(NativeChatPhrasesActivity::class.java.name, started.intent.component?.className)
        // The phrase page hands back the closing phrase, echoing the request's generation.
        val result = Intent().putExtra(NativeChatPhrasesActivity.EXTRA_CID, cid)
            .putExtra(NativeChatPhrasesActivity.EXTRA_ID, "platform:closing").putExtra(NativeChatPhrasesActivity.EXTRA_VERSION, 1L)
            .putExtra(NativeChatPhrasesActivity.EXTRA_PICKER_GENERATION, started.intent.getLongExtra(NativeChatPhrasesActivity.EXTRA_PICKER_GENERATION, 0L))
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The expected content is the text sent for the phrase with id "platform:closing" and
        // version 1.
        waitUntil("phrase sent") { serverMessages(cid).any { it.content == "今天已下班，明天上班后第一时间回复您。" && it.senderId == alice.id } }
    }
}
