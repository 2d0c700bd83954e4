/*
 * Shows the connection banner only after the connection has stayed down for 1.2 seconds, and hides
 * it at once on reconnect.
 */
package com.elvozo.app.chat.ui

import android.view.View
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ConnectionBannerCollector(
    private val activity: ChatActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every emission cancels the pending timer, so a quick reconnect stops a late show.
        activity.connectionBannerJob?.cancel()
        activity.connectionBannerJob = null
        if (value) {
            activity.banner.visibility = View.GONE
        } else {
            activity.connectionBannerJob = activity.workScope.launch {
                delay(1_200)
                // The live state is re-read because it may have changed during the delay.
                if (!activity.graph.repo.connectionState.value && !activity.isFinishing) {
                    activity.banner.visibility = View.VISIBLE
                }
            }
        }
    }
}
