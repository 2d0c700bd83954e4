/*
 * Holds the text, channel, labels and chosen profile and asset ids of an AI media draft, and
 * converts it to and from a JSON string. toJson writes every field. fromJson reads them back with
 * the same defaults as the constructor. fromLegacyJson maps an older shape that has a
 * targetPlatform instead of a channel and no profile or asset ids.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

data class NativeAiMediaDraft(
    val title: String = "",
    val script: String = "",
    val subtitles: String = "",
    val channel: String = "GENERIC",
    val label: String = "本视频由AI生成",
    val notice: String = "理性购彩，量力而行",
    val voiceProfileId: String = "",
    val personaProfileId: String = "",
    val sourceAssetId: String = ""
) {
    /**
     * All nine fields are written as strings, so passing this output to fromJson rebuilds an equal
     * draft.
     */
    fun toJson(): String = JSONObject()
        .put("title", title)
        .put("script", script)
        .put("subtitles", subtitles)
        .put("channel", channel)
        .put("label", label)
        .put("notice", notice)
        .put("voiceProfileId", voiceProfileId)
        .put("personaProfileId", personaProfileId)
        .put("sourceAssetId", sourceAssetId)
        .toString()

    companion object {
        // This never returns null: null, blank or unparseable input gives a default draft. Missing
        // keys fall back to empty strings, or to the constructor's channel, label and notice
        // defaults.
        fun fromJson(raw: String?): NativeAiMediaDraft = raw?.takeIf { it.isNotBlank() }?.runCatching {
            val value = JSONObject(this)
            NativeAiMediaDraft(
                title = value.optString("title"),
                script = value.optString("script"),
                subtitles = value.optString("subtitles"),
                channel = value.optString("channel", "GENERIC"),
                label = value.optString("label", "本视频由AI生成"),
                notice = value.optString("notice", "理性购彩，量力而行"),
                voiceProfileId = value.optString("voiceProfileId"),
                personaProfileId = value.optString("personaProfileId"),
                sourceAssetId = value.optString("sourceAssetId")
            )
        }?.getOrDefault(NativeAiMediaDraft()) ?: NativeAiMediaDraft()

        // This returns null on null, blank or malformed input. Subtitles default to the script.
        // targetPlatform is lowercased before matching, so "Douyin" maps to DOUYIN, and a missing
        // or unknown platform maps to GENERIC. Label, notice and ids keep the constructor
        // defaults.
        fun fromLegacyJson(raw: String?): NativeAiMediaDraft? = raw?.takeIf { it.isNotBlank() }?.runCatching {
            val value = JSONObject(this)
            val script = value.optString("script")
            NativeAiMediaDraft(
                title = value.optString("title"),
                script = script,
                subtitles = value.optString("subtitles", script),
                channel = when (value.optString("targetPlatform", "general").lowercase()) {
                    "douyin" -> "DOUYIN"
                    "wechat_channels" -> "WECHAT_CHANNELS"
                    else -> "GENERIC"
                }
            )
        }?.getOrNull()
    }
}
