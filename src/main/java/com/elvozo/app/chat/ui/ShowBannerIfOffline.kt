/*
 * After 1.2 seconds, shows the banner if the connection state is still false and the activity
 * isn't finishing.
 */
package com.elvozo.app.chat.ui

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun ChatActivity.showBannerIfStillOffline() {
    // 等待 1.2s 防抖 —— 让短暂断开在显示横幅之前恢复。
    delay(1200)
    if (!graph.repo.connectionState.value && !isFinishing) {
        banner.visibility = View.VISIBLE
    }
}
