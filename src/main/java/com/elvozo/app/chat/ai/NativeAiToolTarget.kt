/*
 * Turns a tool-call JSON action into a screen name and an optional JSON draft string. It accepts
 * several keys for the action name and for its argument object. It rejects unknown actions and
 * arguments that no native screen receives.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

internal data class NativeAiToolTarget(val screen: String, val draft: String? = null) {
    companion object {
        fun resolve(action: JSONObject): NativeAiToolTarget {
            // When name is missing, type is used instead; optString gives an empty string for
            // missing keys.
            val name = action.optString("name").ifBlank { action.optString("type") }
            val arguments = action.optJSONObject("arguments")
                ?: action.optJSONObject("parameters")
                ?: action.optJSONObject("params")
                ?: JSONObject()
            // For example, "open_chart" with no game gives "kline-fc3d"; open_feature takes its
            // screen from arguments, then the action's screen, then its feature.
            val screen = when (name) {
                "open_chart" -> "kline-${arguments.optString("game", "fc3d")}"
                "open_statistics" -> "chart-${arguments.optString("game", "fc3d")}"
                "open_feature", "ui.openFeature" -> arguments.optString("screen").ifBlank {
                    action.optString("screen").ifBlank { action.optString("feature") }
                }
                else -> throw NativeAiFailure("UNSUPPORTED_ACTION", "此工具动作尚无原生执行入口：$name")
            }
            // A JSON null draft counts as no draft.
            val rawDraft = arguments.opt("draft").takeUnless { it == null || it == JSONObject.NULL }
            // Only the four draft-taking screens keep a draft; a JSONObject draft becomes its JSON
            // text.
            val draft = rawDraft
                ?.takeIf { screen in setOf("avatar", "ai-video", "group-register", "group-buy") }
                ?.toString()
            if (draft != null) {
                // A draft is refused if it is over 20,000 characters or does not parse as a JSON
                // object.
                if (draft.length > 20_000) {
                    throw NativeAiFailure("INVALID_RESPONSE", "视频草稿无效")
                }
                try {
                    JSONObject(draft)
                } catch (e: Exception) {
                    throw NativeAiFailure("INVALID_RESPONSE", "视频草稿解析失败")
                }
                return NativeAiToolTarget(screen, draft)
            }
            // A leftover draft, rules, periods or a non-null controlsOpen cannot be handed over,
            // so the action is refused rather than opening the screen without them.
            if (rawDraft != null || arguments.has("rules") || arguments.has("periods") ||
                !arguments.isNull("controlsOpen")
            ) throw NativeAiFailure(
                "UNSUPPORTED_ACTION",
                "此工具参数尚无原生接收入口，请在原生工具页设置",
            )
            // The screen is blank only when open_feature names no screen anywhere.
            if (screen.isBlank()) throw NativeAiFailure("TOOL_UNAVAILABLE", "此功能尚无原生入口")
            return NativeAiToolTarget(screen)
        }
    }
}
