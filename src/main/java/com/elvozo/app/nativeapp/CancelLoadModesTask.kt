/*
 * Stops the personal engine's work for a cancelled mode load.
 */
package com.elvozo.app.nativeapp

internal class CancelLoadModesTask(
    private val activity: NativeAiRecommendationActivity,
) : java.lang.Runnable {
    override fun run() {
        activity.personalEngine.cancel()
    }
}
