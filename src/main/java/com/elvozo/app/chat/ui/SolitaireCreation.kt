/*
 * Creates a solitaire in the current conversation. A null result shows a failure toast; otherwise
 * the input bar's panels are hidden.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.R

internal suspend fun ChatActivity.createSolitaireAndHidePanels(title: String, fmt: String) {
    val msg = graph.repo.createSolitaire(cid, title, fmt)
    if (msg == null) {
        Toast.makeText(this, R.string.chat_solitaire_create_failed, Toast.LENGTH_SHORT).show()
    } else {
        inputBar.hidePanels()
    }
}
