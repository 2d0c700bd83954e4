/*
 * Returns a coroutine body that forwards the selected messages to a target conversation, shows the
 * outcome in a toast on the UI thread, then exits multi-select.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast

import com.elvozo.app.R
import com.elvozo.app.chat.data.MessageEntity

import kotlinx.coroutines.CoroutineScope

// which == 0 merges the selection into one message, otherwise forwards each message.
private fun ChatActivity.forwardPicker(sel: List<MessageEntity>, targetCid: Long, which: Int): suspend CoroutineScope.() -> Unit = {
    if (which == 0) {
        val ok = graph.repo.mergeForward(sel, targetCid)
        // runOnUiThread keeps the toast on the main thread, whichever dispatcher runs this block.
        runOnUiThread {
            Toast.makeText(this@forwardPicker, getString(if (ok) R.string.chat_merge_forward_done else R.string.chat_merge_forward_failed), Toast.LENGTH_SHORT).show()
        }
        exitMultiSelect()
    } else {
        val count = graph.repo.forwardMessages(sel, targetCid)
        runOnUiThread {
            // Shows how many messages were forwarded.
            Toast.makeText(this@forwardPicker, getString(R.string.chat_forward_done_fmt, count), Toast.LENGTH_SHORT).show()
        }
        exitMultiSelect()
    }
}
