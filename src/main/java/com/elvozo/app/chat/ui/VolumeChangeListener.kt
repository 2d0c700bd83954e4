/*
 * Shows a seek bar's progress in a label as a volume percentage. Touch start and stop are ignored.
 */
package com.elvozo.app.chat.ui

import android.widget.SeekBar
import android.widget.TextView

internal class VolumeChangeListener(private val volumeLabel: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Runs for user drags and for programmatic changes alike.
        volumeLabel.text = "提示音量：$progress%（受手机系统通知音量控制）"
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
