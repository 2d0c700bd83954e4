/*
 * When the mode-load coroutine is cancelled, schedules the engine stop on the UI thread.
 */
package com.elvozo.app.nativeapp

internal class LoadModesCancelHandler(
    private val activity: NativeAiRecommendationActivity,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        activity.runOnUiThread(CancelLoadModesTask(activity))
    }
}
