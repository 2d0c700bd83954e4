/*
 * Clears the activity's continuousReading flag when the utterance with id "chat-last" finishes or
 * fails, and leaves other utterances alone; the flag is set via runOnUiThread because these
 * callbacks run off the UI thread.
 */
package com.elvozo.app.chat.ui

import android.speech.tts.UtteranceProgressListener

class ContinuousReadListener(private val activity: ChatActivity) :
    UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}

    override fun onDone(utteranceId: String?) {
        if (utteranceId == "chat-last") {
            activity.runOnUiThread { activity.continuousReading = false }
        }
    }

    override fun onError(utteranceId: String?) {
        if (utteranceId == "chat-last") {
            activity.runOnUiThread { activity.continuousReading = false }
        }
    }
}
