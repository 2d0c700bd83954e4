/*
 * Click listener that forwards each click to the activity's handleVoiceClick, along with its fixed
 * speech rate, text-to-speech engine, layout and text view.
 */
package com.elvozo.app.chat.ui

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class NativeAiVoiceClickListener(
    private val activity: NativeAiActivity,
    private val rate: Float,
    private val speech: TextToSpeech,
    private val layout: LinearLayout,
    private val textView: TextView
) : View.OnClickListener {
    override fun onClick(view: View) = activity.handleVoiceClick(rate, speech, layout, textView, view)
}
