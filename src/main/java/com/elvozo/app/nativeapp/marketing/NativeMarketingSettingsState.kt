/*
 * Holds the marketing settings as one immutable value; every field has a default, so a no-argument
 * constructor gives a usable starting state, and changes are made by copying with changed fields.
 */
package com.elvozo.app.nativeapp.marketing

import com.elvozo.app.nativeapp.NativeMarketingVideoStyle

/**
 * As a data class it compares by value and gets copy(). The defaults agree: voice "native" is a
 * key of the default voiceOptions, and the default business and lotteryPlay are the first entries
 * of their option lists.
 */
data class NativeMarketingSettingsState(
    val durationSeconds: Int = 12,
    val templateMode: Boolean = false,
    val templateDurationSeconds: Int? = null,
    val speechRate: Double = 1.0,
    val voice: String = "native",
    val voiceOptions: Map<String, String> = linkedMapOf("native" to "模型原声"),
    val musicPreference: String = "none",
    val musicOptions: List<NativeMarketingMusicOption> = emptyList(),
    val bgmAvailable: Boolean = false,
    val bgmMode: String = "NONE",
    val bgmTitle: String = "",
    val bgmSummary: String = "不添加",
    val bgmCatalog: List<NativeMarketingBgmTrack> = emptyList(),
    val bgmAssets: List<NativeMarketingBgmAsset> = emptyList(),
    val business: String = "自动匹配",
    val lotteryPlay: String = "自动匹配",
    val videoStyle: NativeMarketingVideoStyle? = null,
    val businessOptions: List<String> = listOf("自动匹配", "福彩", "体彩", "竞彩"),
    val lotteryOptions: List<String> = listOf("自动匹配"),
    val outputTitle: String = "",
    val estimatedCost: String = "正在估算",
    val removeBrandWatermark: Boolean = false,
    val removeBrandWatermarkAvailable: Boolean = false,
    val voiceHint: String = "",
    val voicePending: Boolean = false,
    val voicePendingText: String = "",
    val busy: Boolean = false,
    val errorMessage: String = ""
)
