/*
 * Turns a saved automatic visual plan from JSON settings into a display model of people and
 * scenes, but only when that plan still matches what is shown now. `current` first runs a series
 * of gates: blank copy, missing objects, pending or regeneration flags, and mismatched copy,
 * settings, duration or speech rate. Any failed gate returns null, so callers get no stale plan.
 * Once every gate passes, roles are read once into an id-to-label map. Scene building uses that
 * map, the small code-to-label tables and the lenient JSON helpers at the bottom.
 */
package com.elvozo.app.nativeapp.marketing

import com.elvozo.app.nativeapp.NativeProfessionalMarketingData
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object NativeMarketingCopyPlanMapper {
    fun current(
        settings: JSONObject,
        sourceInput: String,
        visibleCopy: String,
    ): NativeMarketingCopyPlan? {
        if (visibleCopy.isBlank()) return null
        val versions = settings.optJSONObject("versions") ?: return null
        val visualPlan = versions.optJSONObject("autoVisualPlan") ?: return null
        // `optBoolean` yields false for absent keys, so only a flag explicitly set to true blocks
        // the plan.
        if (
            listOf(
                "autoPlanPending",
                "mobileCopyRegenerationRequired",
                "mobileDurationFitRequired",
            ).any(versions::optBoolean)
        ) {
            return null
        }
        // The stored plan only applies if it was generated for the current copy and settings.
        if (
            versions.optString("autoCopyBody") != visibleCopy ||
                versions.optString("autoCopySourceInput") != sourceInput ||
                versions.optString("autoCopyBusiness") != settings.optString("business") ||
                versions.optString("autoCopyLotteryPlay") != settings.optString("lotteryPlay") ||
                versions.optString("autoCopyVideoStyle") !=
                    NativeProfessionalMarketingData.videoStyleId(settings) ||
                versions.optString("autoCopyCast") !=
                    NativeProfessionalMarketingData.copyCastSignature(settings)
        ) {
            return null
        }
        // Both sides default to NaN, so a missing stored or current duration fails the check. For
        // example, stored 15.03 against current 15.0 differs by 0.03 and passes.
        val durationMatches = matches(
            versions.optDouble("autoCopyDuration", Double.NaN),
            settings.optDouble("duration", Double.NaN),
            tolerance = 0.05,
        )
        // The current rate defaults to 1.0, but the stored rate must exist. Stored 1.0005 against
        // 1.0 passes, while 1.002 fails.
        val rateMatches = matches(
            versions.optDouble("autoCopySpeechRate", Double.NaN),
            settings.optDouble("speechRate", 1.0),
            tolerance = 0.001,
        )
        if (!durationMatches || !rateMatches) return null
        val scenes = objects(visualPlan.optJSONArray("scenes"))
        // Without an explicit spokenCopy, the scene speeches are concatenated with no separator to
        // rebuild the full copy.
        val spokenCopy = text(visualPlan, "spokenCopy").ifBlank {
            scenes.joinToString("") { text(it, "speech") }
        }
        // The rebuilt copy must equal the visible copy exactly, and a plan with no scenes is
        // rejected too.
        if (spokenCopy != visibleCopy || scenes.isEmpty()) return null
        val roles = objects(visualPlan.optJSONArray("roles"))
        // Role ids resolve to labels here; with duplicate ids the later role wins.
        val roleNames = roles
            .associate { text(it, "roleId") to text(it, "label") }
        val people = mutableListOf<NativeMarketingPlanDetail>()
        roles.forEachIndexed { index, role ->
            val name = text(role, "label").ifBlank { "人物${index + 1}" }
            val roleText = listOfNotNull(
                "主角".takeIf { role.optString("importance") == "LEAD" },
                "仅声音出场".takeIf { !role.optBoolean("visible", true) },
                text(role, "visualDescription").ifBlank { null },
            ).joinToString(" · ")
            // Each role yields up to two details, appearance and voice, and an empty one is
            // dropped.
            people.addAll(
                listOf(
                    NativeMarketingPlanDetail(name, roleText),
                    NativeMarketingPlanDetail("$name · 声音", text(role, "voiceDescription")),
                ).filter { it.value.isNotBlank() },
            )
        }
        val headline = text(versions, "autoCopyHeadline")
        return NativeMarketingCopyPlan(
            headline = headline,
            people = people,
            scenes = scenes.mapIndexed { index, scene ->
                val start = scene.optDouble("start", Double.NaN)
                val end = scene.optDouble("end", Double.NaN)
                // `duration` is read first, then `durationSeconds`; NaN marks that neither is
                // present.
                val duration = scene.optDouble(
                    "duration",
                    scene.optDouble("durationSeconds", Double.NaN),
                )
                // Start and end together take priority over duration. For example, start 0 and end
                // 3.5 give "0—3.5秒".
                val interval = when {
                    start.isFinite() && end.isFinite() ->
                        "${start.formatSeconds()}—${end.formatSeconds()}秒"
                    duration.isFinite() -> "${duration.formatSeconds()}秒"
                    else -> ""
                }
                // Ids with no known role, or whose label is blank, are silently skipped.
                val characterNames = strings(scene.optJSONArray("roleIds"))
                    .mapNotNull(roleNames::get)
                    .filter { it.isNotBlank() }
                // The speaker is resolved through the role map, so an unknown id leaves an empty
                // value that the final filter removes.
                val speakerId = text(scene, "speakerRoleId").ifBlank { text(scene, "speaker") }
                // Each action becomes one line of "label：action"; the label is omitted when the
                // role id is unknown.
                val roleActions = objects(scene.optJSONArray("roleActions")).mapNotNull { item ->
                    val action = text(item, "action")
                    if (action.isBlank()) {
                        null
                    } else {
                        val name = roleNames[text(item, "roleId")].orEmpty()
                        listOf(name, action).filter { it.isNotBlank() }.joinToString("：")
                    }
                }.joinToString("\n")
                // The title is the 1-based scene number, followed by the interval only when one
                // exists.
                NativeMarketingPlanScene(
                    listOf("场景${index + 1}", interval)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    listOf(
                        NativeMarketingPlanDetail(
                            "场景",
                            text(scene, "description").ifBlank { text(scene, "location") },
                        ),
                        NativeMarketingPlanDetail("出镜人物", characterNames.joinToString("、")),
                        NativeMarketingPlanDetail("口播", text(scene, "speech")),
                        NativeMarketingPlanDetail(
                            "说话人物",
                            roleNames[speakerId].orEmpty(),
                        ),
                        NativeMarketingPlanDetail(
                            "表达方式",
                            speechModes[text(scene, "speechMode")].orEmpty(),
                        ),
                        NativeMarketingPlanDetail("动作", text(scene, "action")),
                        NativeMarketingPlanDetail("人物动作", roleActions),
                        NativeMarketingPlanDetail("情绪", text(scene, "emotion")),
                        NativeMarketingPlanDetail(
                            "镜头",
                            listOfNotNull(
                                framings[text(scene, "framing")],
                                movements[text(scene, "cameraMovement")],
                            ).joinToString(" · "),
                        ),
                        NativeMarketingPlanDetail(
                            "转场",
                            transitions[text(scene, "transition")].orEmpty(),
                        ),
                        NativeMarketingPlanDetail(
                            "开始画面",
                            text(scene, "startState"),
                        ),
                        NativeMarketingPlanDetail(
                            "结束画面",
                            text(scene, "endState"),
                        ),
                        NativeMarketingPlanDetail("声音与节奏", text(scene, "audioBeat")),
                        NativeMarketingPlanDetail("画面用意", text(scene, "purpose")),
                        NativeMarketingPlanDetail(
                            "所需素材",
                            strings(scene.optJSONArray("materialNeeds"))
                                .joinToString("、"),
                        ),
                    ).filter { it.value.isNotBlank() },
                )
            },
        )
    }

    /**
     * Code tables map plan enum codes to display labels. An unknown code looks up null and drops
     * out of the lens text or becomes a blank detail.
     */
    private val framings = mapOf(
        "CLOSE_UP" to "近景",
        "MEDIUM" to "中景",
        "WIDE" to "全景",
    )

    private val movements = mapOf(
        "STATIC" to "固定镜头",
        "PUSH_IN" to "镜头推进",
        "PULL_OUT" to "镜头拉远",
        "PAN" to "摇镜头",
        "FOLLOW" to "跟拍",
    )

    private val speechModes = mapOf(
        "DIALOGUE" to "人物对话",
        "PRESENTATION" to "面对镜头讲述",
        "VOICEOVER" to "画外音",
    )

    private val transitions = mapOf(
        "NONE" to "自然结束",
        "CUT" to "直接切换",
        "FADE" to "淡入淡出",
        "DISSOLVE" to "叠化",
    )

    /**
     * A NaN on either side makes the difference NaN, and the comparison is then false.
     */
    private fun matches(actual: Double, expected: Double, tolerance: Double) =
        actual.isFinite() && abs(actual - expected) < tolerance

    /**
     * Only string values count; numbers, booleans, objects and null all become an empty string.
     */
    private fun text(item: JSONObject, key: String): String =
        (item.opt(key) as? String).orEmpty().trim()

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun objects(items: JSONArray?): List<JSONObject> =
        List(items?.length() ?: 0) { items?.optJSONObject(it) }.filterNotNull()

    /**
     * Non-string and blank entries are dropped, while kept strings stay untrimmed.
     */
    private fun strings(items: JSONArray?): List<String> =
        List(items?.length() ?: 0) { items?.opt(it) }
            .mapNotNull { (it as? String)?.takeIf(String::isNotBlank) }

    /**
     * Whole numbers print without a fraction: 3.0 becomes "3", while 3.5 stays "3.5".
     */
    private fun Double.formatSeconds(): String =
        if (this == toInt().toDouble()) toInt().toString() else toString()
}
