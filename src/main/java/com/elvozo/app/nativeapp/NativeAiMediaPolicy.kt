/*
 * Keeps the app-side rules for the AI media flow in one stateless object. It checks a probed
 * recording and a draft before submission, maps backend status strings to display text, and
 * decides which statuses keep a screen polling. It also builds the idempotency keys sent with
 * requests.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeAiMediaPolicy {
    /**
     * audioError lowercases the probe's MIME type before this lookup, so "AUDIO/MPEG" is accepted.
     */
    private val supportedAudio = setOf(
        "audio/mp4",
        "audio/m4a",
        "audio/x-m4a",
        "audio/aac",
        "audio/mpeg",
        "audio/ogg",
        "audio/wav",
        "audio/x-wav",
        "audio/3gpp"
    )

    /**
     * Only the first failing check is reported, in the order format, duration, size, then
     * amplitude; null means the recording passes. For example, a 1.5 s recording in an unsupported
     * format gets only the format message. Exactly 2000 ms and 60000 ms both pass.
     */
    fun audioError(probe: NativeAudioProbe): String? = when {
        probe.mime.lowercase() !in supportedAudio -> "录音格式不支持，请使用M4A、AAC、MP3、OGG或WAV"
        probe.durationMs < 2_000L -> "录音少于2秒，请重录后再上传"
        probe.durationMs > 60_000L -> "录音超过60秒，请缩短后再上传"
        probe.bytes < 1_024L -> "录音文件无有效内容，请重录"
        probe.peakAmplitude < 96 -> "未检测到清晰人声，请在安静环境重录"
        else -> null
    }

    /**
     * READY, SUCCEEDED and APPROVED share one label. An unlisted non-blank status is shown as its
     * raw text.
     */
    fun statusLabel(status: String): String = when (status) {
        "READY" -> "可使用"
        "GENERATING" -> "视频生成中"
        "POSTCHECKING" -> "合规提醒中"
        "EXPORT_READY" -> "合规提醒已完成，可导出"
        "QUARANTINED" -> "合规提醒存在阻断项，暂不可导出"
        "EXPORTED" -> "下载凭证已生成"
        "DELETING" -> "供应商删除中"
        "DELETED" -> "已删除"
        "DELETE_FAILED" -> "供应商删除失败"
        "CANCEL_PENDING" -> "取消中"
        "CANCELLED" -> "已取消"
        "EXPIRED" -> "已到期"
        "SUCCEEDED" -> "可使用"
        "FAILED" -> "处理失败"
        "APPROVED" -> "可使用"
        "PENDING" -> "待人工审核"
        "REJECTED" -> "旧流程已驳回"
        "REVOKED" -> "已撤回"
        "ACTIVE" -> "有效"
        "DRAFT" -> "草稿"
        "SUBMITTED" -> "已提交供应商"
        "PROCESSING" -> "供应商处理中"
        "UNKNOWN" -> "供应商结果未知"
        "READY_TO_CONFIRM" -> "预检通过，待确认费用"
        "BLOCKED" -> "预检阻断"
        "PENDING_REVIEW" -> "待人工审核"
        "REVIEW_REQUIRED" -> "旧任务待迁移"
        else -> status.ifBlank { "状态未知" }
    }

    fun shouldPollVideo(status: String): Boolean =
        status == "GENERATING" ||
            status == "POSTCHECKING" ||
            status == "CANCEL_PENDING"

    /**
     * This differs from polling only in adding UNKNOWN, so a one-off refresh also covers a video
     * whose result is not yet known.
     */
    fun shouldRefreshVideo(status: String): Boolean =
        shouldPollVideo(status) || status == "UNKNOWN"

    /**
     * DELETING and UNKNOWN keep polling here, because the provider has not yet settled on a final
     * result.
     */
    fun shouldPollProvider(status: String): Boolean =
        status == "SUBMITTED" ||
            status == "PROCESSING" ||
            status == "UNKNOWN" ||
            status == "DELETING" ||
            status == "CANCEL_PENDING"

    /**
     * The result is the status label and the provider, plus the last error message on a new line
     * when present.
     */
    fun profileSummary(profile: JSONObject): String {
        val provider = profile.jsonText("provider") ?: "供应商未知"
        val safetyMessage = profile.jsonText("lastErrorMessage")
        return statusLabel(profile.optString("status")) +
            " · " + provider +
            safetyMessage?.let { "\n$it" }.orEmpty()
    }

    /**
     * Absent keys, JSON null and whitespace-only text all count as missing, so the caller's
     * fallback applies.
     */
    private fun JSONObject.jsonText(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).trim().ifBlank { null }
    }

    /**
     * Every failing rule is collected, not just the first. Lengths are counted after trimming, and
     * an empty list means the draft is valid.
     */
    fun validateDraft(draft: NativeAiMediaDraft): List<String> = buildList {
        if (draft.title.trim().length !in 2..80) add("标题需填写2至80个字")
        if (draft.script.trim().length !in 10..3000) add("口播文案需填写10至3000个字")
        if (draft.voiceProfileId.isBlank()) add("请选择可用声音档案")
        if (draft.personaProfileId.isBlank()) add("请选择可用人物档案")
        if (draft.sourceAssetId.isBlank()) add("请选择已授权素材")
        if (draft.label.trim().isEmpty()) add("必须保留AI生成显式标识")
        if (draft.notice.trim().isEmpty()) add("必须保留理性购彩提示")
    }

    fun idempotency(prefix: String, accountId: Long, seed: String): String {
        // Keep only letters, digits and "._:-" so the key is safe to send as a header value.
        val normalizedPrefix = prefix.filter { it.isLetterOrDigit() || it in "._:-" }.take(36)
        // For example, prefix "video create!", account 42 and seed "a b" give "videocreate-42-ab".
        val normalizedSeed = seed.filter { it.isLetterOrDigit() || it in "._:-" }.take(64)
        return "$normalizedPrefix-$accountId-$normalizedSeed".take(128)
    }
}
