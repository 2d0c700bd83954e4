/*
 * Polls one reference analysis job by its id and passes the fetched job to applyReferenceAnalysis.
 * While the activity is busy, or when the request fails, it queues another poll through
 * scheduleReferencePoll. After a successful fetch this class schedules no further poll.
 */
package com.elvozo.app.nativeapp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Queries the reference analysis job after a one-second delay (or at once when [immediate]).
 */
private class ScheduleReferencePollCoroutine(
    private val immediate: Boolean,
    private val activity: NativeMarketingCreationActivity,
    private val job: JSONObject
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    delay(if (immediate) 0L else 1_000L)
    if (activity.busy) {
      activity.scheduleReferencePoll()
      return
    }
    try {
      val id = job.getString("id")
      val latest = activity.request(
        "/api/business/marketing-creation/v1/reference-analyses/" + activity.encode(id)
      )
      activity.applyReferenceAnalysis(latest)
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // Retry indefinitely.
      activity.referenceRefreshFailure =
        "识别状态刷新失败：" + activity.message(error) + "，正在自动重试"
      activity.updateReferenceStatus()
      activity.scheduleReferencePoll()
    }
  }
}
