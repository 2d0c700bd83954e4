/*
 * Sends a picked video to the activity's current conversation under the identity at send time,
 * finishing the pending placeholder when preparation completes.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.data.NativeChatVideoData
import com.elvozo.app.chat.net.AuthStore

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun ChatActivity.handlePickedVideoSend(
    video: File,
    name: String,
    selection: NativeChatVideoData.Selection,
    placeholderAdopted: Ref.BooleanRef,
    pending: MessageEntity
) {
    graph.repo.sendVideo(
        cid,
        video,
        name,
        AuthStore.snapshot(),
        selection.owner
    ) { prepared ->
        finishMediaPreparation(pending, prepared)
    }
    // Reached only if sendVideo returned without throwing.
    placeholderAdopted.element = true
}
