/*
 * Holds a marketing creation state as one immutable value: template, duration, prompt and
 * reference input, copy plan, selected assets and profiles, labels, messages and busy flags.
 */
package com.elvozo.app.nativeapp.marketing

/**
 * Updates go through copy(), which replaces only the named fields. The defaults start in prompt
 * mode with nothing selected, not busy and canGenerate false. Nothing here keeps selectedAssets
 * equal to the size of either selected-asset list.
 */
data class NativeMarketingCreateState(
    val template: NativeMarketingTemplateContext? = null,
    val durationSeconds: Int = 12,
    val durationMode: String = "FIXED",
    val inputMode: String = "prompt",
    val prompt: String = "",
    val hasCopy: Boolean = false,
    val sourceSummary: String = "",
    val referenceInput: String = "",
    val referenceUrl: String = "",
    val referencePlatform: String = "",
    val outputTitle: String = "",
    val copyPlan: NativeMarketingCopyPlan? = null,
    val selectedAssets: Int = 0,
    val selectedAssetLabels: List<String> = emptyList(),
    val selectedAssetRows: List<NativeMarketingAsset> = emptyList(),
    val selectedProfiles: List<NativeMarketingProfile> = emptyList(),
    val voiceLabel: String = "",
    val roleLabel: String = "",
    val settingsSummary: String = "正在读取费用",
    val statusMessage: String = "AI 自动制作",
    val errorMessage: String = "",
    val copyStage: String = "prompt",
    val copyCharacterHint: String = "",
    val primaryActionLabel: String = "生成文案",
    val policyNotice: String = "",
    val busy: Boolean = false,
    val rewriteBusy: Boolean = false,
    val canGenerate: Boolean = false,
    val editableValues: Map<String, String> = emptyMap(),
    val structuredCostSummary: String = "",
)
