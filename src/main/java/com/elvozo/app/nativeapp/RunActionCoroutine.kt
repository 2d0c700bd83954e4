/*
 * Wraps a suspending action so any outcome leaves the activity consistent. A failure other than
 * cancellation updates the status, may reload the workspace, and is passed to showProblem. The
 * finally block always clears busy and resyncs the studio actions.
 */
package com.elvozo.app.nativeapp

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Runs a user action, reports its failure and clears the busy state afterwards. */
private class RunActionCoroutine(
    private val block: suspend () -> Unit,
    private val activity: NativeMarketingCreationActivity,
    private val kind: String
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    try {
      block()
    } catch (error: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops instead of being reported as a
      // failed action.
      throw error
    } catch (error: Exception) {
      activity.status.text = "$kind 失败：" + activity.message(error)
      val httpStatus = (error as? NativeApiException)?.error?.httpStatus
      // A conflict means the workspace changed elsewhere, so reload it.
      if (httpStatus == 409 && activity.workspace != null) {
        runCatching { activity.loadWorkspaceSilently() }
      }
      activity.showProblem("$kind 失败", activity.message(error))
    } finally {
      activity.busy = false
      activity.syncStudioActions()
      // The status is hidden only when its text lacks 失败, so no failure was shown, and
      // capabilities has enabled set to true.
      if (!activity.status.text.contains("失败") && activity.capabilities.optBoolean("enabled")) {
        activity.status.visibility = View.GONE
      }
    }
  }
}
