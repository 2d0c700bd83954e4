/*
 * Each pending job gets one refresh attempt, and jobs whose returned status no longer needs
 * polling are dropped from tracking.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Refreshes the pending provider jobs after a delay and stops tracking jobs that no longer need polling.
internal suspend fun NativeAiMediaActivity.runProviderJobResume(pending: List<String>) {
    delay(10_000)
    var changed = false
    pending.forEach { jobId ->
        runCatching {
            request(
                "/api/business/ai-media/v1/provider-jobs/$jobId/refresh",
                "POST",
            )
        }.onFailure { if (it is CancellationException) throw it }.onSuccess { job ->
            changed = true
            val status = job.optString("status")
            if (!NativeAiMediaPolicy.shouldPollProvider(status)) {
                forgetProviderJob(jobId)
            }
        }
    }
    // Only a successful refresh triggers the deferred reload.
    if (changed) {
        reloadAfterProviderRefresh = true
        refreshProviderStateWhenIdle()
    }
}
