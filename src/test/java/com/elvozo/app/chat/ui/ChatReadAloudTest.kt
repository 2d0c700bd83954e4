/*
 * Chooses 朗读 on the second of three messages and completes the text-to-speech setup by hand. It
 * checks that only that message and the later ones are queued. Finishing the "chat-last" utterance
 * must then end continuous reading.
 */
package com.elvozo.app.chat.ui

import android.speech.tts.TextToSpeech
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** "朗读" reads a text message and the later ones aloud; the last utterance ends continuous reading. */
class ChatReadAloudTest : ChatScreenSupport() {
    @Test
    fun readsFromAMessageToTheEnd() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        listOf("第一条", "第二条", "第三条").forEachIndexed { i, text ->
            bobApi("POST", "/api/business/conversations/$cid/messages",
                JSONObject().put("content", text).put("message_type", "text").put("client_msg_id", "bob-r$i"))
        }
        signIn(alice)
        val chat = open(cid)
        waitUntil("messages") { chat.shown().size == 3 }

        chat.menu(chat.shown().first { it.content == "第二条" }, "朗读")
        // The instance is the one created by the 朗读 action.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reading is queued only after initialisation reports SUCCESS, so the test calls the
        // listener itself.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Reading starts at 第二条 and runs to the end, so 第一条 is never spoken.
        assertEquals(listOf("第二条", "第三条"), shadowOf(tts).spokenTextList)
        assertTrue(chat.continuousReading)
        shadowOf(tts).utteranceProgressListener.onDone("chat-last")
        waitUntil("reading ends") { !chat.continuousReading }
    }
}
