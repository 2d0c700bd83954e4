package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.R

internal suspend fun batchRecallSelected(activity: ChatActivity, ids: List<Long>) {
    try {
        val (count, failure) = activity.graph.repo.batchRecall(activity.cid, ids)
        // A negative count means the recall failed. Zero or more counts as success, and any
        // failure text is added as an unfinished-part suffix.
        if (count >= 0) {
            val suffix = failure?.let { "，未完成：$it" } ?: ""
            Toast.makeText(activity, "已撤回" + count + "条" + suffix, Toast.LENGTH_LONG).show()
            activity.exitMultiSelect()
            activity.graph.repo.requestTailFetch(activity.cid, true)
        } else {
            Toast.makeText(
                activity,
                failure ?: activity.getString(R.string.chat_batch_recall_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    } finally {
        // Always release the busy flag and refresh the selection counter, even on failure.
        activity.multiOperationBusy = false
        if (activity.adapter.multiSelect) {
            activity.updateMultiCount()
        }
    }
}
