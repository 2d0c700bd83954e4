/*
 * Posts the model's gameKey and mode id to the official endpoint and hands the response to
 * official.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

private suspend fun NativeRecommendationCommunity.requestTrialOfficial(model: JSONObject) =
    official(request(
        "/api/business/public/ai-recommendation/official",
        "POST",
        JSONObject().put("gameKey", model.getString("gameKey"))
            .put("modeId", model.getJSONObject("mode").getString("id"))
    ))
