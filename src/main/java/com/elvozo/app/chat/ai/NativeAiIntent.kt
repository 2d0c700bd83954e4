/*
 * Turns free text into a lottery code and an optional business command. businessCommand first
 * drops questions, then copy requests, then phrasing that does not open with an operating verb. It
 * then builds either a video command or a group-buy command.
 */
package com.elvozo.app.chat.ai

import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject

/**
 * Deterministic intent detection for business commands.
 *
 * Read-only detection takes precedence over action detection so a user who
 * asks for copy or an explanation is not sent to a publishing surface.
 */
object NativeAiIntent {
    private fun has(pattern: String, value: String) = Regex(pattern).containsMatchIn(value)

    /**
     * The first match wins, so the pl5 pattern is tested before pl3, and text that names no game
     * falls back to fc3d.
     */
    fun lottery(text: String): String = when {
        has("排列[五5]|排五", text) -> "pl5"
        has("排列[三3]|排三", text) -> "pl3"
        has("快乐[八8]", text) -> "kl8"
        has("双色球", text) -> "ssq"
        has("大乐透", text) -> "dlt"
        else -> "fc3d"
    }

    fun businessCommand(
        utterance: String,
        lottery: String = lottery(utterance),
        submission: Boolean = false,
    ): JSONObject? {
        val text = utterance.trim()
        // A polite prefix followed by a video-submit phrase marks the request explicit, which
        // overrides the read-only and copy filters below.
        val explicit = Regex(
            "^(?:(?:请|麻烦|帮我|给我|我要|我想|我想要)\\s*)*(?:生成视频|提交视频|正式发布视频?)(?:\\s*[:：]|$)"
        ).containsMatchIn(text)
        val readOnly = Regex(
            "怎么|如何|为什么|什么|啥|哪[里些个]|是否|能否|能不能|可不可以|吗|区别|步骤|介绍|说明|解释|讲解|含义|定义|原理|[?？]|不要|不想|不需要|别帮"
        ).containsMatchIn(text)
        if (!explicit && readOnly) return null

        val copyIntent = Regex("文案|脚本|台词|话术|宣传语|文稿|文本|文章|标题").containsMatchIn(text)
        val selectionReference = Regex(
            "(?:打开|新建|创建|起草)(?:一个|一份)?(?:视频|短片|合买|拼单)草稿"
        ).containsMatchIn(text)
        // Copy requests return null unless they also name a video or group-buy draft to open.
        if (!explicit && copyIntent && !selectionReference) return null

        // An operating verb must start the text, after any polite prefixes; a verb that appears
        // mid-sentence yields null.
        val operate = Regex(
            "^(?:(?:请|麻烦|帮我|给我|我要|我想|我想要)\\s*)*(?:打开|新建|创建|起草|制作|生成|发起|登记|正式发布|提交视频)"
        )
        if (!operate.containsMatchIn(text)) return null

        fun capture(pattern: String): String? {
            // DOT_MATCHES_ALL lets a captured script span several lines, up to the end of the
            // text.
            return Regex(pattern, RegexOption.DOT_MATCHES_ALL).find(text)
                ?.groupValues
                ?.getOrNull(1)
        }

        // Any text containing 视频 or 短片 enters this branch, while 口播 alone also needs one of the
        // second set of words.
        if (Regex("视频|短片|口播").containsMatchIn(text) &&
            Regex("草稿|视频|短片|工具|页面").containsMatchIn(text)
        ) {
            val script = capture("(?:脚本|文案|台词|口播内容)\\s*[:：]\\s*(.+)$")
                ?: capture("(?:生成视频|提交视频|正式发布视频?)\\s*[:：]\\s*(.+)$")
            val platform = when {
                Regex("抖音").containsMatchIn(text) -> "douyin"
                Regex("视频号|微信").containsMatchIn(text) -> "wechat_channels"
                Regex("小红书").containsMatchIn(text) -> "xiaohongshu"
                Regex("快手").containsMatchIn(text) -> "kuaishou"
                else -> "general"
            }
            // For example, "帮我生成视频：大家好" is explicit and takes 大家好 as the script from the second
            // capture, with platform general. It becomes video.render only when submission is
            // true, otherwise video.draft.
            val action = if (
                submission &&
                Regex("正式发布|提交视频|生成视频").containsMatchIn(text)
            ) {
                "video.render"
            } else {
                "video.draft"
            }
            // The title falls back to a default when no labelled title of 1 to 80 characters is
            // found.
            val payload = JSONObject()
                .put("title", capture("标题\\s*[:：]\\s*([^，。；;]{1,80})")?.trim() ?: "彩票店知识分享")
                .put("script", script?.trim().orEmpty())
                .put("targetPlatform", platform)
                .put(
                    "mode",
                    if (Regex("本人|店主出镜|真人口播|照片口播").containsMatchIn(text)) {
                        "owner-speaking"
                    } else {
                        "store-promo"
                    },
                )
            capture("(?:授权人|本人姓名|出镜人)\\s*[:：]\\s*([^，。；;\\s]{2,40})")
                ?.let { payload.put("digitalOwnerName", it) }
            return JSONObject().put("action", action).put("payload", payload)
        }

        if (Regex("合买|拼单").containsMatchIn(text)) {
            // For example, "发起合买双色球" with submission gives group_buy.create for ssq. Without
            // submission, or with only 拼单, it stays a draft.
            val action = if (submission && Regex("发起合买").containsMatchIn(text)) {
                "group_buy.create"
            } else {
                "group_buy.draft"
            }
            val payload = JSONObject()
                .put("title", text.take(100))
                .put("lottery", lottery.ifBlank { "fc3d" })
            return JSONObject().put("action", action).put("payload", payload)
        }
        return null
    }
}
