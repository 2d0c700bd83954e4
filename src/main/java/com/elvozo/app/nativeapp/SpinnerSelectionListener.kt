/*
 * Keeps the send button in step with the share-target spinner. Each new selection clears the
 * previous status message and recomputes the button through updateButton, using the same targets,
 * attempts and reward path. When the selection is lost, sending is simply disabled.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import com.elvozo.app.nativeapp.NativePlatformShare.Attempt
import com.elvozo.app.nativeapp.NativePlatformShare.Target

class SpinnerSelectionListener internal constructor(
    private val status: TextView,
    private val targets: List<Target>,
    private val select: Spinner,
    private val attempts: Map<Target, Attempt>,
    private val send: Button,
    private val rewardPath: String
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        status.text = ""
        updateButton(targets, select, attempts, send, rewardPath)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) { send.isEnabled = false }
}
