/*
 * Applies a small edit of the spoken copy to an existing scene plan instead of regenerating it.
 * patch finds the common prefix and suffix of the old and new copy, then picks the single scene
 * whose speech holds the changed span. It rewrites that speech on a parsed copy of the JSON, and
 * rescheduleScenes then spreads start, end and duration over all scenes to fill durationSeconds.
 * Any mismatch returns null.
 */
package com.elvozo.app.nativeapp.marketing

import com.elvozo.app.nativeapp.NativeProfessionalMarketingData
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal object NativeMarketingPlanPatch {
    private const val MIN_SCENE_SECONDS = 1.5
    private const val SPEECH_TOLERANCE_SECONDS = 0.35
    private const val MAX_EDIT_CHARACTERS = 120

    /**
     * 将一次文案差异映射到唯一场景，并按新文案重新分配各场景时长。
     * 只支持未超过 120 字且不跨场景的局部编辑；无法安全修补时返回 null。
     */
    fun patch(
        planJson: JSONObject?,
        oldCopy: String,
        newCopy: String,
        durationSeconds: Double,
        speechRate: Double,
    ): JSONObject? {
        if (planJson == null || oldCopy.isBlank() || newCopy.isBlank() || oldCopy == newCopy) return null
        if (planJson.optInt("schemaVersion") < 2) return null
        if (!durationSeconds.isFinite() || durationSeconds < 4.0) return null
        val sourceScenes = planJson.optJSONArray("scenes") ?: return null
        if (sourceScenes.length() < 1) return null
        val sourceSpeeches = List(sourceScenes.length()) { sourceScenes.optJSONObject(it)?.optString("speech").orEmpty() }
        // The speeches joined in order must equal oldCopy exactly, so character offsets into
        // oldCopy are also offsets into that concatenation.
        if (sourceSpeeches.any { it.isBlank() } || sourceSpeeches.joinToString("") != oldCopy) return null

        var prefix = 0
        // Example: old "abcXYdef" and new "abcZdef" give prefix 3, suffix 3, the old span [3,5)
        // and the replacement "Z".
        while (prefix < oldCopy.length && prefix < newCopy.length && oldCopy[prefix] == newCopy[prefix]) prefix++
        var suffix = 0
        // The suffix scan is bounded by length minus prefix, so the two scans never overlap and
        // oldEnd stays at or above prefix.
        while (suffix < oldCopy.length - prefix && suffix < newCopy.length - prefix &&
            oldCopy[oldCopy.length - 1 - suffix] == newCopy[newCopy.length - 1 - suffix]
        ) {
            suffix++
        }
        val oldEnd = oldCopy.length - suffix
        val replacement = newCopy.substring(prefix, newCopy.length - suffix)
        if (replacement.length > MAX_EDIT_CHARACTERS || (oldEnd - prefix) > MAX_EDIT_CHARACTERS) return null

        var start = 0
        var targetIndex = -1
        for ((index, speech) in sourceSpeeches.withIndex()) {
            val end = start + speech.length
            // A scene owns the edit when prefix falls inside its speech. An offset on a boundary
            // belongs to the following scene, except at the very end, where the last scene takes
            // it.
            val owns = prefix >= start && (prefix < end || (prefix == end && index == sourceSpeeches.lastIndex))
            if (owns) {
                targetIndex = index
                break
            }
            start = end
        }
        // The old span must also end inside the owning scene, so an edit that crosses a scene
        // boundary is rejected.
        if (targetIndex < 0 || oldEnd > start + sourceSpeeches[targetIndex].length) return null

        val nextTargetSpeech =
            sourceSpeeches[targetIndex].substring(0, prefix - start) +
                replacement +
                sourceSpeeches[targetIndex].substring(oldEnd - start)
        if (nextTargetSpeech.isBlank()) return null

        // Parsing the serialized text builds new JSON objects, so writes below do not touch the
        // caller's planJson.
        val nextPlan = JSONObject(planJson.toString())
        val nextScenes = nextPlan.optJSONArray("scenes") ?: return null
        val targetScene = nextScenes.optJSONObject(targetIndex) ?: return null
        targetScene.put("speech", nextTargetSpeech)
        val nextSpeeches = List(nextScenes.length()) { nextScenes.optJSONObject(it)?.optString("speech").orEmpty() }
        // Re-checks the rebuilt concatenation against newCopy to guard the offset arithmetic.
        if (nextSpeeches.joinToString("") != newCopy) return null
        if (!rescheduleScenes(nextScenes, nextSpeeches, durationSeconds, speechRate)) return null
        return nextPlan.put("spokenCopy", newCopy)
    }

    private fun rescheduleScenes(
        scenes: JSONArray,
        speeches: List<String>,
        durationSeconds: Double,
        speechRate: Double,
    ): Boolean {
        val count = scenes.length()
        // Each scene needs 1.5 s, with 0.05 s of slack on the total.
        if (count == 0 || durationSeconds < count * MIN_SCENE_SECONDS - 0.05) return false
        val minimums = speeches
            .map { NativeProfessionalMarketingData.estimatedSpeechSeconds(it, speechRate).coerceAtLeast(0.5) }
        if (minimums.any { it > durationSeconds + SPEECH_TOLERANCE_SECONDS }) return false
        val total = minimums.sum()
        if (!(total > 0)) return false
        // Durations start proportional to each scene's estimated speaking time, floored at
        // MIN_SCENE_SECONDS; for example, minimums of 2 and 6 over 10 s give 2.5 and 7.5.
        val durations = DoubleArray(count) { max(MIN_SCENE_SECONDS, minimums[it] * durationSeconds / total) }
        val sum = durations.sum()
        // Overshoot caused by the floors is taken back in proportion to each scene's excess above
        // the floor, so no scene drops below 1.5 s. Any shortfall goes entirely to the longest
        // scene.
        if (sum > durationSeconds) {
            val reducible = List(count) { max(0.0, durations[it] - MIN_SCENE_SECONDS) }
            val capacity = reducible.sum()
            if (capacity <= 0) return false
            for (index in 0 until count) {
                val reduction = max(0.0, durations[index] - MIN_SCENE_SECONDS) * (sum - durationSeconds) / capacity
                durations[index] -= reduction
            }
        } else if (sum < durationSeconds) {
            val index = durations.indices.maxByOrNull { durations[it] } ?: 0
            durations[index] += durationSeconds - sum
        }
        var startedAt = 0.0
        for (index in 0 until count) {
            // The last scene always ends exactly at durationSeconds, which absorbs floating drift.
            // Each scene is then rechecked against the floor and against its speech minimum plus
            // 0.35 s.
            val endedAt = if (index == count - 1) durationSeconds else startedAt + durations[index]
            val currentDuration = endedAt - startedAt
            if (currentDuration < MIN_SCENE_SECONDS - 1e-6 ||
                minimums[index] > currentDuration + SPEECH_TOLERANCE_SECONDS
            ) {
                return false
            }
            scenes.optJSONObject(index)?.apply {
                put("start", round(startedAt))
                put("end", round(endedAt))
                put("duration", round(currentDuration))
            } ?: return false
            startedAt = endedAt
        }
        return true
    }

    /**
     * Rounds to milliseconds; for example, 2.34567 becomes 2.346.
     */
    private fun round(value: Double): Double = kotlin.math.round(value * 1000.0) / 1000.0
}
