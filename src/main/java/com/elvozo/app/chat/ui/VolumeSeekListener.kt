/*
 * Shows a seek bar's progress in a text label as a volume percentage and ignores touch start and
 * stop.
 */
package com.elvozo.app.chat.ui

import android.widget.SeekBar
import android.widget.TextView

class VolumeSeekListener(
    private val label: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Runs for both user and programmatic changes, so progress 40 shows 40%.
        label.text = "音量：${progress}%（同时受手机系统通知音量控制）"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
