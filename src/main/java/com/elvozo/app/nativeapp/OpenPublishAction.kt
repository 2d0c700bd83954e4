/*
 * Callable that passes the given model object on to the activity's openPublish.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal class OpenPublishAction(
    private val activity: NativeAiRecommendationActivity,
) : (JSONObject) -> Unit {
    override fun invoke(model: JSONObject) {
        activity.openPublish(model)
    }
}
