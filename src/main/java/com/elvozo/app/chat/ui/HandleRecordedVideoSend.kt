/*
 * Sends a recorded video to the conversation and identity captured with the selection, not the
 * activity's current ones.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.data.NativeChatVideoData
import com.elvozo.app.chat.net.AuthStore

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun ChatActivity.handleRecordedVideoSend(
    video: File,
    name: String,
    selection: NativeChatVideoData.Selection,
    identity: AuthStore.Snapshot,
    placeholderAdopted: Ref.BooleanRef,
    pending: MessageEntity
) {
    graph.repo.sendVideo(
        selection.conversationId,
        video,
        name,
        identity,
        selection.owner
    ) { prepared ->
        finishMediaPreparation(pending, prepared)
    }
    // Set only after sendVideo returns without throwing, so a failed send leaves the flag
    // untouched.
    placeholderAdopted.element = true
}
