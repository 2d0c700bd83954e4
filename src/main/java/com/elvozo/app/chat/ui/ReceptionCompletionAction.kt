/*
 * Wraps a reception-completion request as a no-argument function, holding its inputs until invoked
 * and then passing them to ChatActivity.runReceptionCompletion.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.NativeReceptionCompletionData
import com.elvozo.app.chat.data.StoreReceptionSnapshot

class ReceptionCompletionAction(
    val category: NativeReceptionCompletionData.Category,
    val index: Int,
    val items: List<*>,
    val activity: ChatActivity,
    val snapshot: StoreReceptionSnapshot,
) : () -> Any? {
    override fun invoke(): Any? =
        ChatActivity.runReceptionCompletion(category, index, items, activity, snapshot)
}
