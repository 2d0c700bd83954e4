/*
 * Fetches each target's video job, writes its status, progress, title and hint into the card JSON,
 * and clears that message's card views. One render follows if any target was updated. An exception
 * stops the remaining targets, with a notice only in the foreground. videoSyncing is always reset
 * in finally.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.ChatGraph

import org.json.JSONObject

internal suspend fun NativeAiActivity.syncVideoCards(targets: List<Pair<NativeAiSession.Message, JSONObject>>) {
    try {
        var rendered = false
        targets.forEach { (message, target) ->
            val job = ChatGraph.api.getMarketingVideoJob(target.getString("jobId"))
            // Clamped so the title's percentage stays within 0..100; for example, 120 shows as
            // 100%.
            val progress = job.optInt("progress").coerceIn(0, 100)
            val status = job.optString("status", "queued").trim().lowercase()
            val complete = status == "complete" || status == "completed"
            // Failure counts only for a listed status that is not complete; anything else, such as
            // queued, keeps the in-progress title.
            val failed = !complete && status in setOf(
                "failed",
                "failed_final",
                "cancelled",
                "canceled"
            )
            // The hint joins the title, stage message and error, dropping blank parts, so an empty
            // error leaves only two parts.
            target.put("status", status)
                .put("progress", progress)
                .put(
                    "title",
                    when {
                        complete -> "视频已完成"
                        failed -> "视频生成失败"
                        else -> "视频生成中 $progress%"
                    }
                )
                .put(
                    "hint",
                    listOf(
                        job.optString("title", "宣传视频"),
                        job.optString("stageMessage", "后台处理中"),
                        job.optString("error")
                    ).filter(String::isNotBlank).joinToString(" · ")
                )
            // Drop the old card views so the next render rebuilds them from the updated data.
            messageViews[message]?.cards?.removeAllViews()
            rendered = true
        }
        if (rendered) render()
    } catch (error: Exception) {
        if (foreground) showCenterNotice("视频进度刷新中断：${error.message ?: "请稍后重试"}")
    } finally {
        videoSyncing = false
    }
}
