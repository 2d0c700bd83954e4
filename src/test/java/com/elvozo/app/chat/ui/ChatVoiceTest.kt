package com.elvozo.app.chat.ui

import android.Manifest
import android.view.MotionEvent
import com.elvozo.app.chat.ChatGraph
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** Holding the mic records a voice message that is sent on release; tapping it plays it. */
class ChatVoiceTest : ChatScreenSupport() {
    @Test
    fun recordedVoiceIsSentAndPlays() {
        val cid = bobApi("POST", "/api/business/direct-conversations", JSONObject().put("userId", alice.id)).getLong("id")
        signIn(alice)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = open(cid)
        waitUntil("conversation") { chat.conversation != null }
        val mic = chat.inputBar.micButton

        val before = System.currentTimeMillis()
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Robolectric's recorder writes no file: the microphone's bytes go where the recorder was pointed.
        (before..System.currentTimeMillis()).forEach { File(app.cacheDir, "chat-voice/voice_$it.m4a").writeBytes(ByteArray(4096) { b -> b.toByte() }) }
        Thread.sleep(1100)
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val held = System.currentTimeMillis() - before
        waitUntil("voice on the server") { serverMessages(cid).any { it.type == "audio" && it.senderId == alice.id } }
        // The recorder counts the whole seconds it timed, which lie within the test's own measure of the hold.
        assertTrue(serverMessages(cid).single().metadata.getInt("duration_seconds") in 1..held / 1000)

        waitUntil("voice delivered") { chat.shown().any { it.messageType == "audio" && it.serverId != null } }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val voice = chat.shown().first { it.messageType == "audio" }
        chat.onAudioClick(voice)
        waitUntil("playing") { ChatGraph.audioPlayer.isPlaying(voice.localId) }
    }
}
