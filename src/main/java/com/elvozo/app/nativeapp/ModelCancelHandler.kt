/*
 * When the model coroutine is cancelled, schedules the engine stop on the UI thread.
 */
package com.elvozo.app.nativeapp

internal class ModelCancelHandler(
    private val activity: NativeAiRecommendationActivity,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        activity.runOnUiThread(CancelModelTask(activity))
    }
}
