/*
 * Callable that forwards to the activity's chooseMode when invoked.
 */
package com.elvozo.app.nativeapp

internal class ChooseModeAction(
    private val activity: NativeAiRecommendationActivity,
) : () -> Unit {
    override fun invoke() {
        activity.chooseMode()
    }
}
