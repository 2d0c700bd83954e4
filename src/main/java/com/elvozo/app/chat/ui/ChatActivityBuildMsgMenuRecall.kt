package com.elvozo.app.chat.ui

import android.widget.Toast
import com.elvozo.app.chat.data.MessageEntity

internal suspend fun buildMsgMenuRecall(activity: ChatActivity, m: MessageEntity) {
    // A non-null result is an error text to show to the user.
    val result = activity.graph.repo.recallMessage(m.localId)
    if (result != null) {
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show()
    }
}
