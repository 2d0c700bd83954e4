/*
 * Pickers shown over a screen as plain dialogs.
 */
package com.elvozo.app.chat.ui.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.elvozo.app.chat.data.ConversationEntity

object SheetViews {
    /**
     * Lists the conversations by title in the order given; a tap closes the picker and hands the
     * chosen id to onPick. Back or a tap outside cancels it without calling onPick.
     */
    fun showForwardPicker(activity: Activity, conversations: List<ConversationEntity>, onPick: (Long) -> Unit): Dialog =
        AlertDialog.Builder(activity)
            .setTitle("选择聊天")
            .setItems(conversations.map { it.title }.toTypedArray()) { _, which -> onPick(conversations[which].id) }
            .show()
}
