/*
 * Wraps a NativeRecommendationCommunity as a JSONObject-to-View function that delegates each call
 * to trialActions.
 */
package com.elvozo.app.nativeapp

import android.view.View

import org.json.JSONObject

internal class TrialActionsReference(
    private val receiver: NativeRecommendationCommunity
) : (JSONObject) -> View {
    override fun invoke(p1: JSONObject): View =
        receiver.trialActions(p1)
}
