/*
 * Sorts text-to-speech voices by their name strings in natural order.
 */
package com.elvozo.app.chat.ui

import android.speech.tts.Voice
import kotlin.comparisons.compareValues

/** Orders voices by name. */
class VoiceNameComparator : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice) = compareValues(a.name, b.name)
}
