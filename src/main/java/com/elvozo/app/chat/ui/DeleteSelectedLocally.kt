/*
 * Deletes the chosen messages from local storage in order, stopping at the first failure and
 * reporting the count done.
 */
package com.elvozo.app.chat.ui

import android.widget.Toast

import com.elvozo.app.chat.data.MessageEntity

import java.util.concurrent.CancellationException

/**
 * Remove the selected messages from local storage one by one. A partial failure
 * reports how many were deleted before it.
 */
internal suspend fun ChatActivity.deleteSelectedLocally(toDelete: List<MessageEntity>) {
    // Counts successes so the failure toast can report them; with five messages where the third
    // fails, it shows 2.
    var deleted = 0
    try {
        for (message in toDelete) {
            graph.repo.deleteLocalMessage(message.localId)
            deleted++
        }
        exitMultiSelect()
        Toast.makeText(this, "已删除${deleted}条本机消息", Toast.LENGTH_SHORT).show()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        Toast.makeText(
            this,
            "已删除${deleted}条，剩余未删除：${failure.message ?: "请重新核对权限"}",
            Toast.LENGTH_LONG
        ).show()
        // Refresh the selection count after a partial deletion.
        if (adapter.multiSelect) updateMultiCount()
    } finally {
        // Runs on every outcome, so the busy flag always clears.
        multiOperationBusy = false
        if (adapter.multiSelect) renderMultiActions()
    }
}
