/*
 * Forwards the selected messages to the conversation targetCid through the activity's repository,
 * posts a toast with the outcome, then leaves multi-select mode. A which of 0 calls mergeForward
 * and reports its boolean result; any other value calls forwardMessages and puts the returned
 * count into the toast.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.R

class ForwardMessagesTask(
    private val which: Int,
    private val activity: ChatActivity,
    private val sel: List<MessageEntity>,
    private val targetCid: Long
) {
    suspend fun run() {
        if (which == 0) {
            val ok = activity.graph.repo.mergeForward(sel, targetCid)
            // The toast goes through runOnUiThread because run suspends and may resume off the
            // main thread.
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    activity.getString(
                        if (ok) {
                            R.string.chat_merge_forward_done
                        } else {
                            R.string.chat_merge_forward_failed
                        }
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            val n = activity.graph.repo.forwardMessages(sel, targetCid)
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.chat_forward_done_fmt, n),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        activity.exitMultiSelect()
    }
}
