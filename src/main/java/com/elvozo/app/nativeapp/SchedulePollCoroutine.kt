/*
 * After delayMs, resumes whole-video production or silently reloads the workspace, and does
 * neither if the activity is busy. A reload failure only updates the status text, and nothing is
 * rescheduled here.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class SchedulePollCoroutine(
    private val delayMs: Long,
    private val activity: NativeMarketingCreationActivity,
    private val wholeVideo: Boolean
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    delay(delayMs)
    if (activity.busy) return
    if (wholeVideo) {
      activity.continueProduction()
    } else {
      runCatching { activity.loadWorkspaceSilently() }.onFailure { error ->
        if (error is CancellationException) throw error
        activity.status.text = "自动刷新失败：" + activity.message(error)
      }
    }
  }
}
