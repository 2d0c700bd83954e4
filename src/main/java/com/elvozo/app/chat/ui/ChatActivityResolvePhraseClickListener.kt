/*
 * Holds the arguments for one phrase-resolve action and, on each click, hands them all to
 * ChatActivity.resolvePhraseClick.
 */
package com.elvozo.app.chat.ui

import android.app.AlertDialog
import android.view.View
import android.widget.Button

class ResolvePhraseClickListener(
    private val activity: ChatActivity,
    private val request: NativeChatPhraseSession.Request,
    private val dialog: AlertDialog,
    private val button: Button,
    private val keyword: String,
    private val offset: Long,
    private val searchModeToken: String,
    private val draftId: Long?,
    private val targetUserId: Long,
) : View.OnClickListener {
    /**
     * The clicked view, which may be null, is passed along with the values that were fixed when
     * the listener was built.
     */
    override fun onClick(view: View?) {
        activity.resolvePhraseClick(
            request,
            dialog,
            button,
            keyword,
            offset,
            searchModeToken,
            draftId,
            targetUserId,
            view
        )
    }
}
