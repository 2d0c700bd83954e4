/*
 * Polls the marketing video job of each target message segment and writes the job's status,
 * clamped progress, a status-based title and a joined hint back into that segment's JSON, then
 * clears the message's card views. One render() call follows the loop. A failure stops the
 * remaining targets and shows a notice only while the activity is in the foreground, and
 * videoSyncing is reset on every path.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatGraph
import org.json.JSONObject

private suspend fun NativeAiActivity.syncVideoCardsTask(targets: List<Pair<NativeAiSession.Message, JSONObject>>) {
    try {
        var changed = false
        targets.forEach { (message, segment) ->
            val job = ChatGraph.api.getMarketingVideoJob(segment.getString("jobId"))
            // Progress is clamped to 0..100, so a reported 130 becomes 100 and -5 becomes 0.
            val progress = job.optInt("progress").coerceIn(0, 100)
            val status = job.optString("status", "queued")
            segment
                .put("status", status)
                .put("progress", progress)
                .put(
                    "title",
                    when (status) {
                        "complete" -> "视频已完成"
                        "failed" -> "视频生成失败"
                        else -> "视频生成中 $progress%"
                    },
                )
                .put(
                    "hint",
                    listOf(
                        job.optString("title", "宣传视频"),
                        job.optString("stageMessage", "后台处理中"),
                        job.optString("error"),
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                )
            messageViews[message]?.cards?.removeAllViews()
            changed = true
        }
        // render() runs once after all targets, and not at all for an empty list.
        if (changed) {
            render()
        }
    } catch (error: Exception) {
        if (foreground) showCenterNotice("视频进度刷新中断：${error.message ?: "请稍后重试"}")
    } finally {
        videoSyncing = false
    }
}
