/*
 * Maps server status strings and JSON payloads onto NativeMarketingMobileStage values. Reference
 * jobs go through referenceStage, shouldPollReference, normalizeReferenceDraft and
 * referenceFailure. resultStage looks only at the generation status until a full video exists,
 * then only at the review object. Statuses are upper-cased before comparison, so their case in the
 * payload does not matter.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal object NativeMarketingMobileFlowPolicy {
    /**
     * Each set is matched against a different input, so QUEUED here and QUEUED in checkingStatuses
     * lead to different stages.
     */
    private val activeReferenceStatuses =
        setOf(
            "QUEUED",
            "RESOLVING",
            "EXTRACTING",
            "ASR",
            "VISION",
            "REWRITING",
        )
    private val generatingStatuses =
        setOf(
            "READY",
            "READY_TO_SUBMIT",
            "SUBMITTING",
            "SUBMITTED",
            "RUNNING",
            "PROCESSING",
        )
    private val checkingStatuses =
        setOf(
            "QUEUED",
            "RUNNING",
            "CHECKING",
            "PROCESSING",
            "POSTCHECKING",
        )
    private val partialReviewStatuses =
        setOf(
            "FAILED",
            "PARTIAL",
            "PARTIAL_COMPLETED",
            "COMPLETED_WITH_ERRORS",
        )

    fun referenceStage(status: String): NativeMarketingMobileStage {
        val normalized = status.uppercase()
        // Unknown statuses, including an empty one, fall back to IDLE rather than FAILED.
        return when {
            normalized in activeReferenceStatuses -> NativeMarketingMobileStage.RECOGNIZING
            normalized == "SUCCEEDED" -> NativeMarketingMobileStage.REVIEW_REQUIRED
            normalized == "FAILED" || normalized == "CANCELED" || normalized == "CANCELLED" -> {
                NativeMarketingMobileStage.FAILED
            }
            else -> NativeMarketingMobileStage.IDLE
        }
    }

    fun shouldPollReference(status: String): Boolean = status.uppercase() in activeReferenceStatuses

    fun resultStage(
        generationStatus: String?,
        hasFullVideo: Boolean,
        review: JSONObject?,
    ): NativeMarketingMobileStage {
        // Without a full video the review is ignored: for example "running" upper-cases to RUNNING
        // and yields GENERATING, while a null status becomes "" and yields IDLE.
        if (!hasFullVideo) {
            return when ((generationStatus ?: "").uppercase()) {
                in generatingStatuses -> NativeMarketingMobileStage.GENERATING
                else -> NativeMarketingMobileStage.IDLE
            }
        }
        if (review == null) {
            return NativeMarketingMobileStage.TRANSCRIPT_VERIFIED
        }
        val status = review.optString("status").uppercase()
        return when {
            status in checkingStatuses -> NativeMarketingMobileStage.COMPLIANCE_CHECKING
            // A review whose status is in no set still becomes PARTIAL_REVIEW if it has a
            // non-blank failureMessage or any check that is failed, errored, timed out, incomplete
            // or unknown.
            status in partialReviewStatuses ||
                jsonText(review, "failureMessage") != null || hasIncompleteCheck(review) -> {
                NativeMarketingMobileStage.PARTIAL_REVIEW
            }
            else -> NativeMarketingMobileStage.TRANSCRIPT_VERIFIED
        }
    }

    fun blocksPlayableOutput(stage: NativeMarketingMobileStage): Boolean =
        stage == NativeMarketingMobileStage.GENERATING

    fun normalizeReferenceDraft(job: JSONObject): JSONObject? {
        val draft = job.optJSONObject("draft") ?: return null
        val id = jsonText(draft, "copyDraftId") ?: jsonText(draft, "id") ?: return null
        // copyDraftVersion wins whenever the key exists; optLong gives 0 for a missing or
        // non-numeric value, which the version check below rejects.
        val version =
            if (draft.has("copyDraftVersion")) {
                draft.optLong("copyDraftVersion")
            } else {
                draft.optLong("version")
            }
        val copy = jsonText(draft, "copy") ?: return null
        if (version <= 0) return null
        // Copies the draft through its JSON text so the job object is left unchanged, then writes
        // the resolved id, version and trimmed copy.
        return JSONObject(draft.toString())
            .put("id", id)
            .put("version", version)
            .put("copy", copy)
    }

    fun referenceFailure(job: JSONObject): String? =
        when (job.optString("status").uppercase()) {
            "FAILED" ->
                jsonText(job, "failureMessage")
                    ?: "识别失败，请保留链接后重试"
            "CANCELED", "CANCELLED" -> "识别已取消，可以保留链接后重试"
            else -> null
        }

    private fun hasIncompleteCheck(review: JSONObject): Boolean {
        val checks = review.optJSONArray("checks") ?: return false
        return (0 until checks.length()).mapNotNull(checks::optJSONObject).any { check ->
            check.optString("status").uppercase() in
                setOf(
                    "FAILED",
                    "ERROR",
                    "TIMEOUT",
                    "INCOMPLETE",
                    "UNKNOWN",
                )
        }
    }

    private fun jsonText(
        value: JSONObject,
        key: String,
    ): String? =
        if (value.has(key) && !value.isNull(key)) {
            // A value that is present but blank after trimming counts as absent, the same as JSON
            // null.
            value.optString(key).trim().takeIf(String::isNotBlank)
        } else {
            null
        }
}
