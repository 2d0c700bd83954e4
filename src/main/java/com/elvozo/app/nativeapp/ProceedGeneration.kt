/*
 * Submits a paid video generation request after a quote, refusing if the settings changed since
 * quoting, unless the request is pending. When the server rejects the plan, a self-heal replan may
 * handle it and end the call quietly.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun NativeProfessionalMarketingActivity.proceedGeneration(
    pending: Boolean, baseRevision: Long, fingerprint: String, settings: JSONObject, evidence: JSONObject?, quote: JSONObject
) {
    // A pending request skips this check; otherwise both the revision and the serialized draft
    // must equal the quoted snapshot.
    if (!pending && (revision != baseRevision || draft.toString() != fingerprint)) {
        throw IllegalStateException("制作设置已变化，请重新报价")
    }
    try {
        val payload = NativeProfessionalMarketingData.autoRequest(
            settings, baseRevision, epoch, "video", mode,
            policyAcknowledgement = evidence
        ).put("paymentConfirmation", quote.getJSONObject("paymentConfirmation")).put("paymentScene", "APP")
        submit("video", payload)
    } catch (error: NativeMarketingHttpException) {
        // Rethrows only when the replan did not handle the rejection.
        if (!selfHealReplanAfterPlanRejected(error)) throw error
        return
    }
    // Only pending requests save afterwards, in the background; runCatching swallows any save
    // failure.
    if (pending) scope.launch { runCatching { save() } }
}
