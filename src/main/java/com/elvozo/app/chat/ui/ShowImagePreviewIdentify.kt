/*
 * Fetches a message's actions, then opens the QR screen only if the preview dialog is still
 * showing and the user, token and chat captured at launch still match. Failures show a toast under
 * the same checks. Cancellation is rethrown, and the button is re-enabled while the dialog is
 * open.
 */
package com.elvozo.app.chat.ui

import android.app.Dialog
import android.widget.Button
import android.widget.Toast
import com.elvozo.app.chat.ChatGraph
import com.elvozo.app.chat.data.MessageEntity
import com.elvozo.app.chat.net.AuthStore
import com.elvozo.app.chat.net.ChatApiException
import java.util.concurrent.CancellationException

internal suspend fun identifyPreviewMessage(
    entity: MessageEntity, dialog: Dialog, previewActor: Long, previewToken: String,
    previewCid: Long, activity: ChatActivity, button: Button,
) {
    try {
        val actions = ChatGraph.repo.messageActions(entity)
        if (!dialog.isShowing || previewActor != AuthStore.userId() || previewToken != AuthStore.token() || previewCid != activity.cid) return
        // A null serverId makes checkNotNull throw IllegalStateException, which the generic catch
        // turns into the second toast message.
        activity.startActivity(NativeChatQrActivity.intent(activity, previewCid, checkNotNull(entity.serverId), actions.version))
        dialog.dismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (dialog.isShowing && previewActor == AuthStore.userId() && previewToken == AuthStore.token() &&
            previewCid == activity.cid
        ) {
            val message = if (e is ChatApiException) e.message ?: "当前原图不可用" else "当前原图未确认，请重新打开"
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    } finally {
        if (dialog.isShowing) button.isEnabled = true
    }
}
