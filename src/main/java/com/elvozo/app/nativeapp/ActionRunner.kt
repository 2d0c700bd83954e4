/*
 * Wraps an asynchronous activity action so that failures become user messages or a real-profile
 * recertification dialog, and the busy flag, progress status and deferred renders are reset
 * afterwards.
 */
package com.elvozo.app.nativeapp

import android.view.View
import java.util.concurrent.CancellationException

// Runs the block, reports failures unless onError consumes them, and always restores the idle state afterwards.
internal suspend fun NativeProfessionalMarketingActivity.runAction(block: suspend () -> Unit, onError: ((Exception) -> Boolean)? = null) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val message = marketingErrorMessage(error)
        // A handler returning true consumes the error, and the finally block still runs.
        if (onError != null && onError(error)) {
            return
        }
        val marketingError = error as? NativeMarketingHttpException
        when {
            marketingError?.code == "VOICE_SAMPLE_NOT_READY" -> message("$message；请到“人物声音”页准备该声音的声音参考")
            // Falls back to the draft's profile when the error names none.
            recertifiable(error) -> showRealProfileRecertDialog(
                marketingError?.profileId.orEmpty().ifBlank { draft.optString("realProfileId") },
                message,
            )
            else -> message(message)
        }
    } finally {
        finishAction()
    }
}

private fun NativeProfessionalMarketingActivity.finishAction() {
    busy = false
    // If the API is no longer current, the session expires instead of the UI being refreshed.
    if (!api.current()) {
        expire()
    } else if (!isFinishing && !isDestroyed) {
        updateBusyUi()
        if (renderedWhileBusy) {
            renderedWhileBusy = false
            render()
        }
        progressMessage?.let {
            // Hides the status only while it still shows this action's progress text.
            if (status.text.toString() == it) {
                status.visibility = View.GONE
            }
        }
    }
    progressMessage = null
    if (boot != null && pendingUploadUri != null) {
        contentHost.post { consumePendingUpload() }
    }
}
