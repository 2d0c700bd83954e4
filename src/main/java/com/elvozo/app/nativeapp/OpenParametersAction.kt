/*
 * Callable that forwards to the activity's openParameters when invoked.
 */
package com.elvozo.app.nativeapp

internal class OpenParametersAction(
    private val activity: NativeAiRecommendationActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openParameters()
    }
}
