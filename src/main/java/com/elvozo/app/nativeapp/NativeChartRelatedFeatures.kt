/*
 * Lists the related screens reachable from a chart page as label and intent pairs, with the chart
 * entry opened for the given game through a kline-prefixed key.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Intent
import com.elvozo.app.chat.ui.ConversationListActivity

object NativeChartRelatedFeatures {
    fun items(activity: Activity, game: String): List<Pair<String, Intent>> = listOf(
        "K线图" to NativeChartActivity.intent(activity, "kline-$game"),
        "交流" to ConversationListActivity.intentForTab(activity, "chat"),
        "人工推荐" to NativeRecommendationActivity.intent(activity, "manual-recommend"),
        "店主工作台" to ConversationListActivity.intentForTab(activity, "store"),
        "开奖直播" to NativeLiveActivity.intent(activity)
    )
}
