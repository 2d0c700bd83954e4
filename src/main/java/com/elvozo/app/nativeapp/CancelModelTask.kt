/*
 * Stops the personal engine's running work; this task is posted to the UI thread.
 */
package com.elvozo.app.nativeapp

internal class CancelModelTask(
    private val activity: NativeAiRecommendationActivity,
) : java.lang.Runnable {
    override fun run() {
        activity.personalEngine.cancel()
    }
}
