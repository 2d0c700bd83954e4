/*
 * Checks a marketing-video draft and turns workflow statuses into display labels, stage numbers
 * and edit-operation payloads. validate gathers every broken rule as a user-facing message instead
 * of stopping at the first one, so an empty list means the draft passed. The stage functions test
 * conditions from most to least advanced and return the first that holds. Nothing here holds state
 * except the fixed platforms list, so calls can come in any order.
 */
package com.elvozo.app.nativeapp

import java.net.URI
import java.util.Locale

internal object NativeMarketingCreationPolicy {
    /**
     * Pairs of platform key and display name; validate accepts only the keys as target platforms.
     */
    val platforms = listOf(
        "douyin" to "抖音",
        "wechat_channels" to "微信视频号",
        "xiaohongshu" to "小红书",
        "kuaishou" to "快手"
    )

    fun validate(entryMode: String, draft: NativeMarketingDraft): List<String> {
        val errors = mutableListOf<String>()
        // Emptiness is tested after trimming, but the 120 limit counts the untrimmed length,
        // including surrounding spaces.
        if (draft.title.trim().isEmpty() || draft.title.length > 120) errors += "作品名称不能为空且不超过120字"
        if (draft.instruction.length > 1000) errors += "制作要求不能超过1000字"
        if (draft.instruction.isBlank() && draft.selectedAssetIds.isEmpty() && draft.referenceUrl.isBlank()) {
            errors += "请填写制作要求、选择素材或提供参考链接"
        }
        if (draft.targetPlatforms.isEmpty()) errors += "至少选择一个目标平台"
        // Duplicate keys still pass, because containsAll only checks membership.
        if (!platforms.map { it.first }.containsAll(draft.targetPlatforms)) errors += "目标平台不受支持"
        if (entryMode == "MATERIALS" && draft.selectedAssetIds.isEmpty()) errors += "素材入口至少选择一份素材"
        if (draft.referenceUrl.isNotBlank()) {
            // Only plain HTTPS links (no user info, default port) to Douyin or Kuaishou hosts are accepted.
            val hostOk = runCatching {
                val uri = URI(draft.referenceUrl.trim())
                val userInfo = uri.userInfo
                // A relative link has a null scheme, which compares unequal to https, and a port
                // of -1 means none was written.
                if (!uri.scheme.equals("https", true) || userInfo != null || (uri.port != -1 && uri.port != 443)) {
                    return@runCatching false
                }
                // The host is null when the authority cannot be parsed as a server name, and such
                // links are rejected.
                val host = uri.host?.lowercase(Locale.ROOT) ?: return@runCatching false
                // Each suffix starts with a dot, so a name such as xdouyin.com does not match.
                host == "douyin.com" || host.endsWith(".douyin.com") ||
                    host == "iesdouyin.com" || host.endsWith(".iesdouyin.com") ||
                    host == "kuaishou.com" || host.endsWith(".kuaishou.com") ||
                    host == "gifshow.com" || host.endsWith(".gifshow.com")
            }.getOrDefault(false)
            if (!hostOk) errors += "参考链接只支持抖音或快手标准HTTPS链接"
            if (!draft.referenceRightsConfirmed) errors += "请确认参考链接内容可用于重新创作"
        }
        // Any production mode other than SEEDANCE_2_0 falls into the smart-edit rules below.
        if (draft.productionMode == "SEEDANCE_2_0") {
            if (draft.durationSeconds !in setOf(5, 10, 15)) errors += "AI整体生成只支持5、10或15秒"
            if (draft.containsVisualReference && !draft.noRealPersonReferenceConfirmed) {
                errors += "请确认AI参考照片和视频不含真人面孔"
            }
            if (draft.maxAmount < 0.0 || draft.maxAmount > 40.0) errors += "AI整体生成费用上限需在0至40元之间"
        } else {
            if (draft.durationSeconds !in setOf(20, 30)) errors += "智能剪辑只支持20或30秒"
            if (draft.maxAmount < 0.0 || draft.maxAmount > 5.0) errors += "智能剪辑费用上限需在0至5元之间"
        }
        return errors
    }

    /**
     * The first matching condition wins: with no review, a FULL variant in CHECKING gives 3 even
     * if JOINT_PLAN has not succeeded.
     */
    fun stageIndex(nodeStates: Map<String, String>, variants: List<Pair<String, String>>, hasReview: Boolean): Int {
        if (hasReview) return 4
        if (variants.any { (output, status) ->
                output == "FULL" && status in setOf("RENDERED", "CHECKING", "READY_TO_EXPORT", "BLOCKED")
            }) {
            return 3
        }
        if (variants.any { (output, status) -> output == "PREVIEW" && status == "RENDERED" }) return 2
        if (nodeStates["JOINT_PLAN"] == "SUCCEEDED") return 1
        return 0
    }

    fun wholeVideoStageIndex(nodeStatus: String?, hasFull: Boolean, hasReview: Boolean): Int = when {
        hasReview -> 4
        hasFull -> 3
        nodeStatus == "SUCCEEDED" -> 2
        nodeStatus == "RUNNING" -> 1
        else -> 0
    }

    /**
     * An unknown non-blank status is shown as its raw code.
     */
    fun decisionLabel(status: String) = when (status) {
        "READY_TO_EXPORT" -> "系统检查通过，可导出该版本"
        "NEEDS_CHANGES" -> "需要修改"
        "UNSUPPORTED" -> "当前用途不支持"
        "POLICY_UNKNOWN" -> "规则或证据尚不完整"
        else -> status.ifBlank { "尚未检查" }
    }

    fun projectStateLabel(status: String) = when (status) {
        "PLANNING" -> "组织内容"
        "DRAFT" -> "整理素材"
        "RENDERING" -> "合成"
        "POSTCHECK" -> "检查"
        "BLOCKED" -> "需要修改"
        "GENERATING" -> "制作画面"
        "READY_TO_EXPORT" -> "可按平台导出"
        else -> status.ifBlank { "状态未知" }
    }

    fun operationPayload(
        operation: String,
        instruction: String,
        audioKey: String?,
        shotId: String?,
        visualKey: String?,
        targets: List<String>
    ): Map<String, Any?> = when (operation) {
        "MUSIC_AUDIO" -> mapOf("musicAssetRef" to audioKey, "gainPercent" to if (audioKey != null) 35 else 0)
        "NARRATION" -> mapOf("text" to instruction, "voiceKey" to "Cherry")
        "SUBTITLE_STYLE" -> mapOf("position" to if (instruction.contains("上")) "TOP" else "BOTTOM", "color" to if (instruction.contains("黄")) "YELLOW" else "WHITE")
        "REPLACE_SHOT" -> {
            // require throws IllegalArgumentException with this message, so callers must handle it
            // rather than get an empty payload.
            require(!shotId.isNullOrBlank() && !visualKey.isNullOrBlank()) { "当前版本没有可替换镜头或画面素材" }
            mapOf("shotId" to shotId, "assetRef" to visualKey)
        }
        "TARGET_CHANNELS" -> mapOf("targetChannels" to targets)
        else -> emptyMap()
    }
}
