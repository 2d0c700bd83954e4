/*
 * Turns a confirmed title and script into an AI media draft, and checks an estimated cost against
 * a user-set ceiling.
 */
package com.elvozo.app.nativeapp

object NativeMarketingAvatarHandoff {
    fun draft(title: String, script: String, platform: String, maxAmount: Double): NativeAiMediaDraft {
        require(title.isNotBlank() && script.isNotBlank()) { "请先确认标题和成片文案" }
        require(maxAmount.isFinite() && maxAmount > 0) { "请设置有效的费用上限" }
        // Unrecognised platform values fall back to GENERIC rather than failing.
        val publishTarget = when (platform) { "douyin" -> "DOUYIN"; "wechat_channels" -> "WECHAT_CHANNELS"; else -> "GENERIC" }
        // The trimmed script is passed for two constructor arguments.
        return NativeAiMediaDraft(title.trim(), script.trim(), script.trim(), publishTarget)
    }
    /**
     * Example: an estimate of 12.5 with a maximum of 10 returns false, and NaN in either value
     * also returns false.
     */
    fun costAllowed(estimate: Double, maximum: Double): Boolean =
        estimate.isFinite() && estimate >= 0 && maximum.isFinite() && maximum > 0 && estimate <= maximum
}
