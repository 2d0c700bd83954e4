/*
 * Paths of the recommendation community's reads and writes, relative to the server origin, as
 * NativeRecommendationCommunity requests them. AI analyses and official records are public reads;
 * unlocking, comments, AI comment drafts and tips go under the signed-in business API, with tips
 * on AI records under ai-recommendation/records.
 */
package com.elvozo.app.nativeapp

import java.net.URLEncoder
import org.json.JSONObject

object NativePublicEndpoints {
    private const val PUBLIC = "/api/business/public"
    private const val BUSINESS = "/api/business"

    /** The model's options as query parameters, plus the algorithm to analyse. */
    fun aiAnalysis(options: JSONObject, algorithmId: String): String =
        "$PUBLIC/ai-recommendation/model?" + options.keys().asSequence()
            .joinToString("") { "${encode(it)}=${encode(options.get(it).toString())}&" } +
            "algorithmId=${encode(algorithmId)}"

    /** The official record fixed for the analysis's game, mode and algorithm. */
    fun officialRecord(analysis: JSONObject): String =
        "$PUBLIC/ai-recommendation/official?gameKey=${encode(analysis.optString("gameKey"))}" +
            "&modeId=${encode(analysis.optJSONObject("mode")?.optString("id").orEmpty())}" +
            "&algorithmId=${encode(analysis.optString("algorithmId"))}"

    fun unlockRecommendation(id: Long): String = "$BUSINESS/recommendations/$id/unlock"

    fun comments(id: Long): String = "$BUSINESS/recommendations/$id/comments"

    fun recommendationAiComment(id: Long): String = "$BUSINESS/recommendations/$id/comment-draft"

    /** Read for the tip defaults, posted to tip. */
    fun recommendationSupport(official: Boolean, id: Long): String =
        if (official) "$BUSINESS/ai-recommendation/records/$id/support" else "$BUSINESS/recommendations/$id/support"

    fun supportRecommendationCoins(official: Boolean, id: Long): String = recommendationSupport(official, id)

    /** filter is an encoded query (lottery, playKey). */
    fun player(id: Long, filter: String, publisherKind: String, offset: Int): String =
        "$PUBLIC/recommendation-authors/$id?$filter&publisherKind=${encode(publisherKind)}&offset=$offset"

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
