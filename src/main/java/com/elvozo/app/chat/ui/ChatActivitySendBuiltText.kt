package com.elvozo.app.chat.ui

import android.widget.Toast
import androidx.core.view.isVisible
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import java.util.concurrent.CancellationException

internal suspend fun sendBuiltText(activity: ChatActivity,
    sendingCid: Long,
    text: String,
    reply: MessageEntity?,
    sendingIdentity: AuthStore.Snapshot) {
    try {
        activity.graph.repo.sendText(sendingCid, text, reply, { row ->
            if (activity.cid == sendingCid && AuthStore.isCurrentIdentity(sendingIdentity)) {
                activity.adapter.appendUpsert(listOf(row))
                activity.emptyView.isVisible = false
                activity.scrollToBottom()
            }
        })
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (activity.cid == sendingCid && AuthStore.isCurrentIdentity(sendingIdentity)) {
            // Text is restored only into an empty input, so anything typed since is not
            // overwritten.
            if (activity.inputBar.edit.text.isBlank()) activity.inputBar.edit.setText(text)
            Toast.makeText(activity, error.message ?: "文字未能加入发送队列，请重试", Toast.LENGTH_LONG).show()
        }
    }
}
